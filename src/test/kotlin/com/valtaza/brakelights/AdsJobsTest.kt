/*
 * Runs the ad screens end to end: the paged ads list and its all-or-mine filter, the subscription
 * gate before posting, creating an ad with a photo and a picked address, the address picker, the
 * ad detail's contact intents and delete, the distance-ordered search that notifies the ad's
 * owner, and the location permission flow. Helpers seed ads through api(), move the device's GPS
 * fix, and take a paused caller through AddAddress. Tests set shared top-level values such as
 * isAllAds, lat, lng, currentLat and currentLng before logging in, so each screen opens on known
 * values.
 */
package com.valtaza.brakelights

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.valtaza.brakelights.Home.DaseBoard
import com.valtaza.brakelights.Home.MyAds
import com.valtaza.brakelights.Home.isAllAds
import com.valtaza.brakelights.Model.User
import com.valtaza.brakelights.Model.myadslist
import com.valtaza.brakelights.Other.AdsDetail
import com.valtaza.brakelights.Other.CreateAds
import com.valtaza.brakelights.Other.Search
import com.valtaza.brakelights.Other.SubscriptionActivity
import com.valtaza.brakelights.Other.addAddress
import com.valtaza.brakelights.Other.currentLat
import com.valtaza.brakelights.Other.currentLng
import com.valtaza.brakelights.Other.lat
import com.valtaza.brakelights.Other.lng
import com.valtaza.brakelights.Utility.Networking.APIController
import com.valtaza.brakelights.Utility.Networking.APIUrl
import com.valtaza.brakelights.Utility.Networking.ServiceVolley
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class AdsJobsTest {

    /**
     * Posts a complete ad for owner with fixed fields; the coordinates default to 0,0 and are sent
     * as decimal strings.
     */
    private fun ad(owner: JSONObject, name: String, lat: Double = 0.0, lng: Double = 0.0) = api("createad",
        "userid" to owner.getString("id"), "name" to name, "email" to "shop@example.com", "description" to "Brakes",
        "address" to "Somewhere", "services" to "Lights", "working_hours" to "9-5", "contact" to "5550100100",
        "latitude" to "$lat", "longitude" to "$lng")

    /**
     * Returns the owner's first page of ads, as the server lists them.
     */
    private fun myAds(owner: JSONObject) = api("adlist", "userid" to owner.getString("id"), "page" to "0").getJSONArray("Ads")

        /** The MyAds tab of [board], its first answers in. */
    private fun myAdsTab(board: DaseBoard): MyAds {
        board.click(R.id.btn_my_ads_dashboard)
        idleMainUntil { board.supportFragmentManager.findFragmentById(R.id.fragment) is MyAds }
        // check throws if requests are still out, so callers get a fully loaded first page.
        check(settled())
        return board.supportFragmentManager.findFragmentById(R.id.fragment) as MyAds
    }

    /** The phone's GPS at [latitude], [longitude], as its LocationManager reports it. */
    private fun deviceFix(latitude: Double, longitude: Double) =
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java))
            .simulateLocation(Location(LocationManager.GPS_PROVIDER).also { it.latitude = latitude; it.longitude = longitude })

    private fun RecyclerView.row(i: Int): View {
        // Scrolls first because a RecyclerView only binds rows near the screen, then waits for the
        // holder of row i.
        scrollToPosition(i)
        check(idleMainUntil { findViewHolderForAdapterPosition(i) != null })
        return findViewHolderForAdapterPosition(i)!!.itemView
    }

    /** Like next(), but hands back the controller so the test can take the activity through a return. */
    @Suppress("UNCHECKED_CAST")
    private fun <T : Activity> open(from: Activity): ActivityController<T> {
        check(idleMainUntil { shadowOf(from).peekNextStartedActivity() != null })
        val intent = shadowOf(from).nextStartedActivity
        // The activity is built from the very intent that was started, so its extras arrive, and
        // setup() takes it to resumed.
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup()
    }

    /** From [caller] (paused meanwhile): AddAddress, [typed] into its search, the first place picked. */
    private fun pickAddress(caller: ActivityController<*>, typed: String): List<String> {
        // Search opens the picker with btnNearBy; other callers use btnAddGpsLocation.
        caller.get().click(if (caller.get() is Search) R.id.btnNearBy else R.id.btnAddGpsLocation)
        // The caller is paused and stopped as if the picker covered it, so the restart below runs
        // its return path.
        caller.pause().stop()
        val pick = next<Activity>(caller.get())
        pick.type(R.id.et_search_address, typed)
        val list = pick.findViewById<RecyclerView>(R.id.recycle_search_address)
        check(idleMainUntil { list.adapter!!.itemCount > 0 })
        // The texts of all suggestions are read before the first one is tapped.
        val shown = (0 until list.adapter!!.itemCount).map { list.row(it).findViewById<TextView>(R.id.tv_place_search).text.toString() }
        list.row(0).findViewById<View>(R.id.tv_place_search).performClick()
        check(idleMainUntil { pick.isFinishing })
        caller.restart().start().resume()
        return shown
    }

    @Test
    fun adsListPagesFiltersMineAndOpensDetail() {
        val me = newUser("Me")
        // There is one ad of mine and six of another user's, and isAllAds makes the list show
        // everyone's.
        ad(me, "My shop")
        val other = newUser("Other")
        repeat(6) { ad(other, "Other shop $it") }
        isAllAds = true
        val board = logIn(me)
        val list = myAdsTab(board).recyclerView!!
        // The first page holds five ads.
        assertEquals(5, myadslist.list.size)
        list.scrollToPosition(4)
        // Scrolling to row 4, the last one loaded, fetches the next page.
        assertTrue(idleMainUntil { myadslist.list.size > 5 })
        // The list is newest first: Other shop 5 down to 0, then my older ad.
        assertEquals((5 downTo 0).map { "Other shop $it" } + "My shop", myadslist.list.take(7).map { it.name })
        list.row(0).performClick()
        // Another user's ad hides the delete button.
        assertEquals(View.INVISIBLE, next<AdsDetail>(board).findViewById<View>(R.id.btnDeleteAds).visibility)

        board.click(R.id.cnstMyAds)
        // cnstMyAds narrows the list to my ads, and there the delete button is visible.
        assertTrue(idleMainUntil { myadslist.list.map { it.name } == listOf("My shop") })
        list.row(0).performClick()
        assertEquals(View.VISIBLE, next<Activity>(board).findViewById<View>(R.id.btnDeleteAds).visibility)
    }

    @Test
    fun subscriptionGateSubscribesOnlyOnAFinishedPurchase() {
        val me = newUser()
        val board = logIn(me)
        myAdsTab(board)
        board.click(R.id.btnPlus)
        // Without a subscription, btnPlus asks first, and its positive button leads to the plans
        // screen.
        latestDialog().getButton(BUTTON_POSITIVE).performClick()
        val plans = next<SubscriptionActivity>(board)
        plans.click(R.id.btnMonthlyPurchase)
        // Tapping buy straight away only gives the wait message and leaves the user unsubscribed.
        assertEquals("Please wait a moment and try again", latestToast())
        fun subscribed() = api("checksubscribe", "userid" to me.getString("id")).getJSONObject("User").getString("is_subscribe")
        assertEquals("0", subscribed())

        // A finished flow is fed straight to the manager's listener; the purchase must subscribe
        // the user at the server and close the screen.
        plans.billingManager.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build(),
            mutableListOf(Purchase("{\"purchaseState\":0}", "")))
        assertTrue(idleMainUntil { plans.isFinishing })
        assertEquals("1", subscribed())
    }

    @Test
    fun createAdChecksFieldsTakesAddressAndPosts() {
        val me = newUser()
        // The user is subscribed beforehand, so btnPlus opens CreateAds directly instead of the
        // subscription dialog.
        api("subscribe", "userid" to me.getString("id"))
        val board = logIn(me)
        myAdsTab(board)
        board.click(R.id.btnPlus)
        val screen = open<CreateAds>(board)
        val create = screen.get()
        create.click(R.id.btnCreateAds)
        assertEquals("Please select at least 1 image", latestToast())
        val picture = galleryPicture(create, 64, 48)
        create.click(R.id.btnAddImageCA)
        // Item 0 of the chooser is the gallery, whose result hands back the 64x48 picture.
        latestDialog().listView.performItemClick(null, 0, 0)
        shadowOf(create).receiveResult(shadowOf(create).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(picture))

        // Each click must flag just the next bad field: the empty ones in form order, "fix"
        // without @, the 5-digit contact, and last the GPS field, which only the picker fills.
        listOf(Triple(R.id.etBusinessNameCA, "business name", "Brake Fix"), Triple(R.id.etEmailAddressCA, "email address", "fix"),
            Triple(R.id.etEmailAddressCA, "valid email address", "fix@example.com"), Triple(R.id.etDescriptionCA, "description", "Lamps"),
            Triple(R.id.etServiceCA, "service", "Bulbs"), Triple(R.id.etWorkingHourCA, "working hour", "9-5"),
            Triple(R.id.etContactCA, "contact number", "12345"), Triple(R.id.etContactCA, "valid contact number", "+15550100100"),
            Triple(R.id.etGPSLocationCA, "GPS location", null)).forEach { (field, error, text) ->
            create.click(R.id.btnCreateAds)
            assertEquals("Please enter $error", create.findViewById<EditText>(field).error?.toString())
            text?.let { create.type(field, it) }
        }
        // Picking "Willis" fills the GPS field with the place's full address.
        pickAddress(screen, "Willis")
        assertEquals("Willis Tower, Chicago, IL, USA", create.findViewById<EditText>(R.id.etGPSLocationCA).text.toString())
        create.click(R.id.btnCreateAds)
        assertTrue(idleMainUntil { create.isFinishing })

        val sent = myAds(me).getJSONObject(0)
        // Every field comes back as sent, with the picked place's coordinates as latitude and
        // longitude.
        assertEquals("Brake Fix fix@example.com Lamps Willis Tower, Chicago, IL, USA Bulbs 9-5 +15550100100 41.8789 -87.6359",
            listOf("name", "email", "description", "address", "services", "working_hours", "contact", "latitude", "longitude")
                .joinToString(" ") { sent.getString(it) })
        assertEquals(1, sent.getJSONArray("Images").length())
    }

    @Test
    fun pickAddressListsMatchingPlacesAndHandsThePlaceBack() {
        // An ad is placed at the Times Square point for the search to find after the pick.
        ad(newUser(), "At Times Square", 40.7580, -73.9855)
        currentLat = 0.0; currentLng = 0.0
        val board = logIn()
        board.click(R.id.btnSearch)
        val search = open<Search>(board)
        val shown = pickAddress(search, "New")
        // "New" matches both places, listed in this order.
        assertEquals(listOf("Times Square, New York, NY, USA", "French Quarter, New Orleans, LA, USA"), shown)
        assertEquals("Times Square, New York, NY, USA", search.get().findViewById<TextView>(R.id.etNearBy).text.toString())
        // The pick sets the shared lat and lng to the place's coordinates.
        assertEquals(40.7580 to -73.9855, lat to lng)
        val list = search.get().findViewById<RecyclerView>(R.id.recycleViewSearchList)
        assertTrue(idleMainUntil {
            list.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<TextView>(R.id.tvSearchResult)?.text == "At Times Square" })
    }

    @Test
    fun adDetailShowsTheAdStartsContactIntentsAndDeletesMyAd() {
        val me = newUser()
        val board = logIn(me)
        var posted = false
        val fields = mapOf("userid" to me.getString("id"), "name" to "Lamp Doctor", "email" to "doc@example.com",
            "description" to "Bulbs fixed", "address" to "Main St", "services" to "Brake lights", "working_hours" to "8-6",
            "contact" to "5550100200", "latitude" to "1.5", "longitude" to "2.5")
        // The ad is posted straight through APIController with two 8x8 bitmaps as image[0] and
        // image[1]; posted flips in the completion handler.
        APIController(ServiceVolley(board)).postWithImages(APIUrl.createad, fields,
            mapOf("image[0]" to Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), "image[1]" to Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))) { posted = true }
        check(idleMainUntil { posted })
        // Only my ads are listed, so row 0 is the one just posted.
        isAllAds = false
        myAdsTab(board).recyclerView!!.row(0).performClick()
        val detail = next<AdsDetail>(board)
        fun text(id: Int) = detail.findViewById<TextView>(id).text.toString()
        assertEquals(listOf("Lamp Doctor", "Working Hours: 8-6", "Bulbs fixed", "Brake lights"),
            listOf(text(R.id.tv_title), text(R.id.tvWorkingHour), text(R.id.tvDescription), text(R.id.tvservice1)))
        val pager = detail.findViewById<ViewPager>(R.id.pager)
        assertEquals(2, pager.adapter!!.count)
        // Two images make two pages, and the first page's drawable turns into a PicassoDrawable
        // once Picasso sets it.
        assertTrue(idleMainUntil { (pager.getChildAt(0) as android.widget.ImageView).drawable.javaClass.simpleName == "PicassoDrawable" })

        // Clicks id and returns the activity it started.
        fun started(id: Int): Intent { detail.click(id); return shadowOf(detail).nextStartedActivity }
        assertEquals("tel:5550100200", started(R.id.cnstCall).data.toString())
        // Email goes through a chooser, so the mailto intent sits in its EXTRA_INTENT.
        assertEquals("mailto:doc@example.com", started(R.id.cnstEmail).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.data!!.let { "${it.scheme}:${it.schemeSpecificPart}" })
        assertEquals("smsto:5550100200", started(R.id.cnstChat).data.toString())
        // The map link carries the ad's latitude, longitude and address.
        assertEquals("http://maps.google.com/maps?q=loc:1.5,2.5 (Main St)", started(R.id.cnstLocatiom).data.toString())

        detail.click(R.id.btnDeleteAds)
        latestDialog().getButton(BUTTON_POSITIVE).performClick()
        // A confirmed delete closes the detail and leaves me no ads at the server.
        assertTrue(idleMainUntil { detail.isFinishing })
        assertEquals(0, myAds(me).length())
    }

    @Test
    fun searchListsNearestFirstWithDistanceAndTellsTheOwner() {
        val owner = newUser("Owner")
        // Three ads lie on one meridian, at latitudes -33.5, -33.0 and -33.1.
        ad(owner, "Far", -33.5, 151.0)
        ad(owner, "Near", -33.0, 151.0)
        ad(owner, "Middle", -33.1, 151.0)
        val me = newUser("Seeker")
        lat = -34.0; lng = 151.0; addAddress = false // an address picked before, south of all three
        currentLat = 0.0; currentLng = 0.0
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION)
        // The device sits exactly on Near.
        deviceFix(-33.0, 151.0)
        val board = logIn(me)
        board.click(R.id.btnSearch)
        val search = next<Search>(board)
        val list = search.findViewById<RecyclerView>(R.id.recycleViewSearchList)
        check(idleMainUntil { (list.adapter?.itemCount ?: 0) >= 3 })
        fun cell(i: Int, id: Int) = list.row(i).findViewById<TextView>(id).text.toString()
        fun shown() = (0..2).map { cell(it, R.id.tvSearchResult) + " " + cell(it, R.id.tvDistance) }
        // The order follows the picked address at -34.0, where Far is 0.5° away, Middle 0.9° and
        // Near 1.0°. The distances are measured from the device at -33.0, so Far shows 0.5°, about
        // 55.45 km, and Middle 0.1°, about 11.09 km.
        assertEquals(listOf("Far 55.45 km", "Middle 11.09 km", "Near 0.00 km"), shown())
        search.click(R.id.btnUseGPS)
        // btnUseGPS orders by the device's own position, which reverses the list.
        assertTrue(idleMainUntil { shown() == listOf("Near 0.00 km", "Middle 11.09 km", "Far 55.45 km") })

        list.row(0).performClick()
        // Opening Near's detail records the view for its owner.
        assertEquals("Near", next<AdsDetail>(search).adsDetail.name)
        check(settled())
        User(search).update(owner)
        // Relaunching with the owner saved opens the owner's dashboard.
        val ownerBoard = next<DaseBoard>(launch())
        check(settled())
        ownerBoard.click(R.id.btnNotification)
        val notes = next<Activity>(ownerBoard).findViewById<RecyclerView>(R.id.recycleViewNL)
        check(idleMainUntil { (notes.adapter?.itemCount ?: 0) > 0 })
        // The first notification names the seeker and the ad.
        assertEquals("Seeker looked at your ad \"Near\".", notes.row(0).findViewById<TextView>(R.id.tvMassageNotification).text.toString())
    }

    @Test
    fun currentPositionIsAskedForThenTakenFromTheDeviceFix() {
        currentLat = 0.0; currentLng = 0.0
        val board = logIn()
        // Logging in without the permission asks for fine location alone.
        val asked = shadowOf(board).lastRequestedPermission
        assertEquals(listOf(ACCESS_FINE_LOCATION), asked.requestedPermissions.toList())
        shadowOf(board.application).grantPermissions(ACCESS_FINE_LOCATION)
        fun granted() = board.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PERMISSION_GRANTED))
        granted()
        check(settled())
        // With the permission granted but no fix yet, the position stays 0,0.
        assertEquals(0.0 to 0.0, currentLat to currentLng)
        deviceFix(51.5, -0.12)
        granted()
        // Once the device has a fix, the same grant answer picks it up.
        assertTrue(idleMainUntil { currentLat to currentLng == 51.5 to -0.12 })
    }
}
