package com.valtaza.brakelights

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.valtaza.brakelights.Home.CreateAlert
import com.valtaza.brakelights.Home.Home
import com.valtaza.brakelights.Home.MyAds
import com.valtaza.brakelights.Home.MyVehicle
import com.valtaza.brakelights.Home.Profile
import com.valtaza.brakelights.Home.isAllAds
import com.valtaza.brakelights.Model.User
import com.valtaza.brakelights.Model.kCurrentUser
import com.valtaza.brakelights.Other.AddVehicle
import com.valtaza.brakelights.Other.Notification
import com.valtaza.brakelights.Other.NotificationMessage
import com.valtaza.brakelights.Other.Search
import com.valtaza.brakelights.Other.VehicleDetail
import com.valtaza.brakelights.Utility.Networking.APIController
import com.valtaza.brakelights.Utility.Networking.APIUrl
import com.valtaza.brakelights.Utility.Networking.ServiceVolley
import com.valtaza.brakelights.Utility.TimeStampToDate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class VehicleJobsTest {

    @Test
    fun dashboardTabsShowTheirScreenAndColourTheirTab() {
        val board = logIn()
        val tabs = listOf(R.id.btn_home_dashboard to Home::class.java, R.id.btn_my_ads_dashboard to MyAds::class.java,
            R.id.cnstAlert to CreateAlert::class.java, R.id.btn_vehicle_dashboard to MyVehicle::class.java,
            R.id.btn_profile_dashboard to Profile::class.java)
        // Index 2 is the alert tab, which has no label, so 0 marks it to be skipped below.
        val labels = listOf(R.id.tv_home_dashboard, R.id.tv_my_ads_dashboard, 0, R.id.tv_vehicle_dashboard, R.id.tv_profile_dashboard)
        tabs.forEachIndexed { i, (tab, screen) ->
            board.click(tab)
            // settled lets the tab's request finish before colours and icons are read.
            assertTrue(idleMainUntil { screen.isInstance(board.supportFragmentManager.findFragmentById(R.id.fragment)) } && settled())
            labels.forEachIndexed { j, label ->
                if (label != 0) assertEquals(i == j, board.findViewById<TextView>(label).currentTextColor == Color.parseColor("#FF3D3D"))
            }
            val plus = shadowOf(board.findViewById<ImageView>(R.id.img_plush).drawable).createdFromResId
            // Only the alert tab, index 2, swaps the plus icon for the done icon.
            assertEquals(if (i == 2) R.drawable.ic_done else R.drawable.ic_plus, plus)
        }

        // An account that the server no longer knows: every tab's list answer is an error, and
        // each tab is left before its answer comes.
        isAllAds = false
        // The user id is changed only in memory, so every list request from here asks about an
        // account the server does not know.
        kCurrentUser.id = "gone"
        // Profile is the last tab left, so it must be the screen still showing once the late error
        // answers have been handled.
        tabs.map { it.first }.filter { it != R.id.cnstAlert }.forEach { board.leaveFor(it) }
        assertTrue(settled() && board.supportFragmentManager.findFragmentById(R.id.fragment) is Profile)
    }

    @Test
    fun myVehiclesListsTheUsersVehiclesOrNoDataAndOpensDetailAndAdd() {
        val me = newUser()
        val board = logIn(me)
        board.click(R.id.btn_vehicle_dashboard)
        // A new user has no vehicles, so the empty-list text is expected.
        assertTrue(idleMainUntil { board.findViewById<View?>(R.id.txNoData)?.isShown == true })
        board.click(R.id.btnPlus)
        // Reading nextStartedActivity also removes the AddVehicle intent, so the later next(board)
        // finds the VehicleDetail intent instead.
        assertEquals(AddVehicle::class.java.name, shadowOf(board).nextStartedActivity.component!!.className)

        api("createvehicle", "userid" to me.getString("id"), "model" to "Golf", "year" to "2015", "plate_number" to "MV9", "state" to "Ohio")
        // Tapping the tab again reloads the list so that it picks up the vehicle just created.
        board.click(R.id.btn_vehicle_dashboard)
        val row = firstRow(board, R.id.recycle_my_vehicle_list)
        assertEquals("Golf (2015)", row.findViewById<TextView>(R.id.tv_car_model_and_year_my_vehicle).text.toString())
        assertEquals("MV9, Ohio", row.findViewById<TextView>(R.id.tv_car_plate_no_and_state_my_vehicle).text.toString())
        row.performClick()
        // The detail screen gets the tapped vehicle from the row, so its plate matches the vehicle
        // created above.
        assertEquals("MV9", next<VehicleDetail>(board).vehicleDetail.plate_number)
    }

    @Test
    fun addVehicleTakesUpToFourPicturesChecksTheFormAndPostsIt() {
        val board = signUp()
        board.click(R.id.btn_vehicle_dashboard)
        settled()
        board.click(R.id.btnPlus)
        val add = next<AddVehicle>(board)
        add.click(R.id.btnAddVehicleAV)
        // Submitting with no picture is refused before the form fields are checked.
        assertEquals("Please select at least 1 image", latestToast())

        shadowOf(add.application).grantPermissions(Manifest.permission.CAMERA)
        // Items alternate between gallery and camera, so the four pictures are 120, 160, 120 and
        // 160 pixels wide.
        repeat(4) { pick(add, it % 2) }
        add.click(R.id.btnAddImageAV)
        // A fifth add is refused once four pictures are held.
        assertEquals("maximum four images uploads", latestToast())
        val strip = add.findViewById<RecyclerView>(R.id.recycleViewAV)
        fun shown(row: Int) = (strip.getChildAt(row).findViewById<ImageView>(R.id.img_vehicle).drawable as BitmapDrawable).bitmap.width
        // The strip shows the pictures in the order they were picked.
        assertTrue(idleMainUntil { strip.childCount > 1 } && shown(0) == 120 && shown(1) == 160)
        strip.getChildAt(1).findViewById<View>(R.id.btn_delete_vehicle_image).performClick()
        // Deleting row 1, the first camera picture, leaves widths 120, 120 and 160.
        assertEquals(listOf(120, 120, 160), add.imageArrayList.map { it.width })
        assertEquals(3, strip.adapter!!.itemCount)

        add.click(R.id.btnAddVehicleAV)
        // With the pictures in place, the car model is the first field checked.
        assertEquals("Please enter car model", add.findViewById<EditText>(R.id.etCarModelAV).error)
        listOf(R.id.etCarModelAV to "Corolla", R.id.etCarMakerAV to "Toyota", R.id.etCarYearAV to "2020",
            R.id.etCarColorAV to "Red", R.id.etCarPlateNumberAV to "AV10").forEach { (id, text) -> add.type(id, text) }
        add.click(R.id.btnAddVehicleAV)
        assertEquals("Please select state", latestToast())
        // Spinner position 3 shows up as Arizona in the row below.
        add.findViewById<Spinner>(R.id.spState).setSelection(3)
        add.click(R.id.btnAddVehicleAV)
        assertTrue(idleMainUntil { add.isFinishing })
        // User(board) gives the id of the account that signUp created, so the vehicle can be read
        // back from the server.
        val sent = api("vehiclelist", "userid" to User(board).id).getJSONArray("Vehicles").getJSONObject(0)
        // Only the three remaining pictures were sent.
        assertEquals(3, sent.getJSONArray("Images").length())

        board.click(R.id.btn_vehicle_dashboard)
        val row = firstRow(board, R.id.recycle_my_vehicle_list)
        assertEquals("Corolla (2020)", row.findViewById<TextView>(R.id.tv_car_model_and_year_my_vehicle).text.toString())
        assertEquals("AV10, Arizona", row.findViewById<TextView>(R.id.tv_car_plate_no_and_state_my_vehicle).text.toString())
        val picture = row.findViewById<ImageView>(R.id.img_car_my_vehicle)
        // The row's picture loads later; the first picture, a 120-wide gallery JPEG, is the one
        // shown.
        assertTrue(idleMainUntil { (picture.drawable as? BitmapDrawable)?.bitmap?.width == 120 })
    }

    @Test
    fun vehicleDetailShowsFieldsPagesPicturesAndDeletes() {
        val me = newUser()
        val board = logIn(me)
        var posted: JSONObject? = null
        // Posts a vehicle with two pictures through the app's own networking, so that the server
        // holds images for the detail pager.
        APIController(ServiceVolley(board)).postWithImages(APIUrl.createvehicle,
            mapOf("userid" to me.getString("id"), "model" to "Golf", "year" to "2015", "color" to "Blue", "plate_number" to "VD11", "state" to "Utah"),
            mapOf("image[0]" to bitmap(100, 80), "image[1]" to bitmap(60, 40))) { posted = it }
        assertTrue(idleMainUntil { posted != null })
        board.click(R.id.btn_vehicle_dashboard)
        firstRow(board, R.id.recycle_my_vehicle_list).performClick()
        val detail = next<VehicleDetail>(board)
        assertEquals("Golf (2015)", detail.findViewById<TextView>(R.id.tvTitleVD).text.toString())
        assertEquals("Car Color: Blue", detail.findViewById<TextView>(R.id.tvCarColorVD).text.toString())
        assertEquals("Car State/Providence: Utah", detail.findViewById<TextView>(R.id.tvCarStateVD).text.toString())

        val pager = detail.findViewById<ViewPager>(R.id.pager)
        val previous = detail.findViewById<View>(R.id.imgPrevious)
        val next = detail.findViewById<View>(R.id.imgNext)
        assertEquals(2, pager.adapter!!.count)
        // On the first page only the next arrow shows.
        assertTrue(idleMainUntil { next.isShown && !previous.isShown })
        // Frames are drawn so that the pager's smooth scroll runs and reports its pages.
        val frame = Canvas(bitmap(480, 800))
        next.performClick()
        assertTrue(idleMainUntil { detail.window.decorView.draw(frame); previous.isShown && !next.isShown })
        // One tap on next moved the pager from page 0 to page 1.
        assertEquals(1, pager.currentItem)
        previous.performClick()
        assertTrue(idleMainUntil { detail.window.decorView.draw(frame); next.isShown && !previous.isShown })

        detail.click(R.id.btnDeleteVD)
        // The delete confirmation offers No as its negative button.
        assertEquals("No", latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).text.toString())
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(idleMainUntil { detail.isFinishing })
        // Confirming the delete finishes the screen and removes the vehicle on the server.
        assertEquals(0, api("vehiclelist", "userid" to me.getString("id")).getJSONArray("Vehicles").length())
    }

    @Test
    fun plusTabCreatesAnAlertAndTheSuccessOverlayReturnsHome() {
        val board = logIn()
        board.click(R.id.cnstAlert)
        settled()
        board.click(R.id.cnstAlert)
        // A second tap on the plus tab, now showing the done icon, submits the alert form; the car
        // number is checked first.
        assertEquals("Please enter car number", board.findViewById<EditText>(R.id.etCarNumberCA).error)
        board.type(R.id.etCarNumberCA, "CA8")
        board.click(R.id.cnstAlert)
        assertEquals("Please select state", latestToast())
        // Spinner position 5 chooses a state, so the form now passes its checks.
        board.findViewById<Spinner>(R.id.spState).setSelection(5)
        board.click(R.id.cnstAlert)
        val overlay = board.findViewById<View>(R.id.cnstAlertSuccess)
        assertTrue(idleMainUntil { overlay.isShown })
        overlay.performClick()
        // Tapping the success overlay hides it and switches the dashboard back to Home.
        assertTrue(idleMainUntil { board.supportFragmentManager.findFragmentById(R.id.fragment) is Home } && !overlay.isShown)
    }

    @Test
    fun homeListsAlertsRaisedOnMyVehicles() {
        val me = newUser()
        api("createvehicle", "userid" to me.getString("id"), "model" to "Civic", "year" to "2018", "plate_number" to "AL7", "state" to "Texas")
        // The alert is raised by another user with the plate in lower case, and the test expects
        // it to match the vehicle's plate AL7 anyway.
        api("createalert", "userid" to newUser().getString("id"), "plate_number" to "al7", "country" to "USA", "state" to "Texas")
        val board = logIn(me)
        val row = firstRow(board, R.id.recycleViewAlertList)
        assertEquals("Civic", row.findViewById<TextView>(R.id.carModelAL).text.toString())
        // The row shows the user's vehicle, so the plate appears as AL7 and not as typed in the
        // alert.
        assertEquals("AL7", row.findViewById<TextView>(R.id.carPlateNumberAL).text.toString())
        row.findViewById<View>(R.id.btnMechanic).performClick()
        // The mechanic button opens Search.
        assertEquals(Search::class.java.name, shadowOf(board).nextStartedActivity.component!!.className)

        row.findViewById<View>(R.id.btnDelete).performClick()
        assertEquals("No", latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).text.toString())
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val list = board.findViewById<RecyclerView>(R.id.recycleViewAlertList)
        // After the delete, the list is empty and the no-data text shows.
        assertTrue(idleMainUntil { list.childCount == 0 && board.findViewById<View>(R.id.txNoDataCA).isShown })

        // Raised again, then deleted with Home left before the answer comes.
        api("createalert", "userid" to newUser().getString("id"), "plate_number" to "AL7", "country" to "USA", "state" to "Texas")
        // Tapping Home reloads the alert list so that the new alert shows up.
        board.click(R.id.btn_home_dashboard)
        firstRow(board, R.id.recycleViewAlertList).findViewById<View>(R.id.btnDelete).performClick()
        // Runs the tap's pending work so that the confirmation dialog is up before latestDialog
        // reads it.
        shadowOf(Looper.getMainLooper()).idle()
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).runOneTask() // YES handled: the delete is out, not yet answered
        board.leaveFor(R.id.btn_vehicle_dashboard)
        assertTrue(settled())
        // The delete reached the server even though Home was left before its answer came.
        assertEquals(0, api("alertlist", "userid" to me.getString("id")).getJSONArray("Alerts").length())
    }

    @Test
    fun notificationsListMessagesWithDatesAndOfferCallAndMap() {
        val me = newUser()
        val visitor = newUser("Visitor")
        api("createad", "userid" to me.getString("id"), "name" to "Garage")
        // The ad's id is read back from the first page of the user's ads.
        val ad = api("adlist", "userid" to me.getString("id"), "page" to "0").getJSONArray("Ads").getJSONObject(0).getString("id")
        // Another user opening the ad from a position leaves a notification for the ad's owner;
        // the test reads it straight from the server.
        api("addetail", "userid" to visitor.getString("id"), "ad_id" to ad, "latitude" to "40.7", "longitude" to "-74.0")
        val note = api("notificationlist", "userid" to me.getString("id")).getJSONArray("Notifications").getJSONObject(0)

        val board = logIn(me)
        // Lets the dashboard's own requests finish before the notification button is tapped.
        settled()
        board.click(R.id.btnNotification)
        val screen = next<Notification>(board)
        val row = firstRow(screen, R.id.recycleViewNL)
        assertEquals(note.getString("message"), row.findViewById<TextView>(R.id.tvMassageNotification).text.toString())
        // The row shows the notification's timestamp as TimeStampToDate formats it.
        assertEquals(TimeStampToDate(note.getString("date").toLong()), row.findViewById<TextView>(R.id.tvDateNotification).text.toString())

        row.performClick()
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Intent does not compare by content, so both sides are compared as their toUri(0)
        // strings; the positive button dials the visitor's phone number.
        assertEquals(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + visitor.getString("phone_number"))).toUri(0), started(screen).toUri(0))
        row.performClick()
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // The negative button opens a map at the latitude and longitude sent with the visit.
        assertEquals(Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?q=loc:40.7,-74.0")).toUri(0), started(screen).toUri(0))
    }

    @Test
    fun notificationMessageShowsItsExtraInADialogOnlyWhenGiven() {
        StandIns.api
        Robolectric.buildActivity(NotificationMessage::class.java, Intent()).setup()
        // With no message extra, no dialog is shown.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty())
        val intent = Intent().putExtra("message", "Your brake lights are out")
        Robolectric.buildActivity(NotificationMessage::class.java, intent).setup()
        assertEquals("Your brake lights are out", latestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
    }

    private fun firstRow(activity: Activity, list: Int): View {
        // settled is checked inside the wait, so the rows counted come after the list's request
        // has been answered; the check fails with no rows if none appear before the timeout.
        check(idleMainUntil { settled() && (activity.findViewById<RecyclerView>(list)?.childCount ?: 0) > 0 }) { "no rows" }
        return activity.findViewById<RecyclerView>(list).getChildAt(0)
    }

    private fun started(from: Activity): Intent {
        // Waits for the next started intent and then takes it, so each call sees only intents
        // started after the last one taken.
        check(idleMainUntil { shadowOf(from).peekNextStartedActivity() != null })
        return shadowOf(from).nextStartedActivity
    }

    private fun bitmap(width: Int, height: Int) = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

    /** Picks a picture in AddVehicle's dialog: item 0 a 120x90 gallery JPEG, item 1 a 160x120 camera thumbnail. */
    private fun pick(add: AddVehicle, item: Int) {
        add.click(R.id.btnAddImageAV)
        latestDialog().listView.performItemClick(null, item, 0)
        check(idleMainUntil { shadowOf(add).peekNextStartedActivityForResult() != null })
        val asked = shadowOf(add).nextStartedActivityForResult
        // The camera answer carries a bitmap in the data extra, while the gallery answer carries a
        // content URI that galleryPicture has registered with the content resolver.
        val data = if (item == 1) Intent().putExtra("data", bitmap(160, 120)) else Intent().setData(galleryPicture(add, 120, 90))
        // The result is matched to the intent AddVehicle actually started, as its request.
        shadowOf(add).receiveResult(asked.intent, Activity.RESULT_OK, data)
    }
}
