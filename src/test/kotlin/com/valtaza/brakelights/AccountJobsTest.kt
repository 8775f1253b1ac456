/*
 * Drives the account screens end to end under Robolectric: start-up routing, onboarding, log-in,
 * registration, password reset and the profile tab. Tests click and type into real activities.
 * They wait on the main thread with idleMainUntil until a toast, a finishing activity or changed
 * text shows the server's answer, and they follow each started activity with next(). Validation is
 * checked in order with step: each submit must flag only the first bad field, and an empty list of
 * shown dialogs proves that nothing was sent.
 */
package com.valtaza.brakelights

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.valtaza.brakelights.Authentication.ForgotPassword
import com.valtaza.brakelights.Authentication.LogIn
import com.valtaza.brakelights.Authentication.Onboard
import com.valtaza.brakelights.Authentication.Register
import com.valtaza.brakelights.Authentication.Splash
import com.valtaza.brakelights.Home.DaseBoard
import com.valtaza.brakelights.Model.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {

    /** Submits with [button], expects [error] on [field], then types [text] into it. */
    private fun Activity.step(button: Int, field: Int, error: String, text: String) {
        // Each click stops at the first failing check; typing the fix lets the following click
        // reach the next check.
        click(button)
        assertEquals(error, findViewById<EditText>(field).error?.toString())
        type(field, text)
    }

    /**
     * Reads which drawable resource the dot was given, so the indicators are compared by resource
     * id rather than by pixels.
     */
    private fun dot(activity: Activity, id: Int) =
        shadowOf(activity.findViewById<ImageView>(id).drawable).createdFromResId

    @Test
    fun launchOpensOnboardWithoutUserAndDashboardWithOne() {
        val splash = launch()
        // With no saved user, the splash leads to onboarding.
        assertTrue(splash is Splash)
        assertTrue(next<Activity>(splash) is Onboard)

        // Saving a user before the next launch sends the splash to the dashboard instead.
        User(RuntimeEnvironment.getApplication()).update(newUser())
        assertTrue(next<Activity>(launch()) is DaseBoard)
    }

    @Test
    fun onboardingPagesDotsAndBothWaysToLogIn() {
        val onboard = next<Activity>(launch())
        val pager = onboard.findViewById<ViewPager>(R.id.viewpager)
        // There are three pages; on the first one, dot 1 is selected and Get Started is hidden.
        assertEquals(3, pager.adapter!!.count)
        assertEquals(R.drawable.ic_page_selected, dot(onboard, R.id.imgDot1))
        assertEquals(R.drawable.ic_page_unselected, dot(onboard, R.id.imgDot3))
        val getStarted = onboard.findViewById<View>(R.id.cnstGetStarted)
        assertEquals(View.INVISIBLE, getStarted.visibility)

        // Jumping to the last page, index 2, must swap the dots and reveal Get Started.
        pager.setCurrentItem(2, false)
        assertEquals(View.VISIBLE, getStarted.visibility)
        assertEquals(R.drawable.ic_page_unselected, dot(onboard, R.id.imgDot1))
        assertEquals(R.drawable.ic_page_selected, dot(onboard, R.id.imgDot3))
        getStarted.performClick()
        assertTrue(next<Activity>(onboard) is LogIn)
        onboard.click(R.id.btnSkip)
        assertTrue(next<Activity>(onboard) is LogIn)
    }

    @Test
    fun logInChecksFieldsThenSavesUserOrShowsServerMessage() {
        val user = newUser()
        val login = logInScreen()
        // The checks run in this order: an empty email, then "driver.example.com", which has no @,
        // then an empty password, giving three refusals.
        login.step(R.id.btn_login_login, R.id.et_email_login, "Please enter email address", "driver.example.com")
        login.step(R.id.btn_login_login, R.id.et_email_login, "Please enter valid email address", user.getString("email"))
        login.step(R.id.btn_login_login, R.id.et_password_login, "Please enter password", "wrong")
        // The Loader dialog never came up, so none of the refusals reached the server.
        assertTrue("no request sent", ShadowDialog.getShownDialogs().isEmpty())
        login.click(R.id.btn_login_login)
        idleMainUntil { latestToast() != null }
        // The server refuses a well-formed but wrong password, and its message shows as a toast.
        assertEquals("Invalid email or password", latestToast())

        login.type(R.id.et_password_login, "secret1")
        login.click(R.id.btn_login_login)
        val board = next<Activity>(login)
        assertTrue(board is DaseBoard)
        // A fresh User built from the dashboard reads back the server's id, so the user was stored
        // on the device.
        assertEquals(user.getString("id"), User(board).id)
    }

    @Test
    fun registerChecksFieldsInOrderAndRefusesTakenEmail() {
        val login = logInScreen()
        login.click(R.id.btn_sign_up_login)
        val register = next<Activity>(login)
        assertTrue(register is Register)
        val send = R.id.btn_register
        // Register checks the full name, the email's presence, the email's form, the mobile
        // number's presence, the mobile number's form and then the password, each only after the
        // one before passes; "12ab" fails the digits-only rule.
        register.step(send, R.id.etFullName, "Please enter Full Name", "Driver")
        register.step(send, R.id.etEmail, "Please enter email address", "bad@")
        register.step(send, R.id.etEmail, "Please enter valid email address", newUser().getString("email"))
        register.step(send, R.id.etMobileNumber, "Please enter  Mobile Number", "12ab")
        register.step(send, R.id.etMobileNumber, "Please enter valid Mobile Number", "5550123456")
        register.step(send, R.id.etPassword, "Please enter password", "secret1")
        assertTrue("no request sent", ShadowDialog.getShownDialogs().isEmpty())
        // All fields now pass, but the email belongs to a user that newUser made, so the server
        // refuses it.
        register.click(R.id.btn_register)
        idleMainUntil { latestToast() != null }
        assertEquals("Email already registered", latestToast())

        // A fresh name registers and lands on the dashboard with that name saved.
        val board = signUp("New Driver")
        assertEquals("New Driver", User(board).name)
    }

    @Test
    fun forgotPasswordShowsMessageAndClosesOnlyForKnownEmail() {
        val login = logInScreen()
        login.click(R.id.btn_forgot_password_login)
        val forgot = next<Activity>(login)
        assertTrue(forgot is ForgotPassword)
        forgot.step(R.id.btn_next_forgot_password, R.id.et_email_forgot_password, "Please enter email address", "nobody@example.com")
        forgot.click(R.id.btn_next_forgot_password)
        idleMainUntil { latestToast() != null }
        // An unknown email gets the server's message, and the screen stays open.
        assertEquals("No account with this email", latestToast())
        assertFalse(forgot.isFinishing)

        val email = newUser().getString("email")
        forgot.type(R.id.et_email_forgot_password, email)
        forgot.click(R.id.btn_next_forgot_password)
        // A known email closes the screen, and the toast mentions that address.
        idleMainUntil { forgot.isFinishing }
        assertTrue(latestToast()!!.contains(email))
    }

    @Test
    fun profileEditsWithPhotoChangesPasswordAndLogsOut() {
        val user = newUser("Old Name")
        // Location already allowed, so that the camera's is the one permission request out.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val board = logIn(user)
        board.click(R.id.btn_profile_dashboard)
        idleMainUntil { board.findViewById<TextView>(R.id.tvName)?.text == "Old Name" }

        board.click(R.id.btnEdit)
        board.click(R.id.imgProfile)
        // Item 1 of the photo chooser is the camera, which first asks for the CAMERA permission.
        latestDialog().listView.performItemClick(null, 1, 0)
        val asked = shadowOf(board).lastRequestedPermission
        shadowOf(board.application).grantPermissions(Manifest.permission.CAMERA)
        // The permission answer is delivered by hand with the request's own code, and a grant must
        // start the capture intent.
        board.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val camera = shadowOf(board).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        // A cancelled capture changes nothing, so the gallery is tried next as item 0.
        shadowOf(board).receiveResult(camera.intent, Activity.RESULT_CANCELED, null)
        board.click(R.id.imgProfile)
        latestDialog().listView.performItemClick(null, 0, 0)
        val pick = shadowOf(board).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        // The gallery hands back the Uri of a 400x400 picture.
        shadowOf(board).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(galleryPicture(board, 400, 400)))
        board.type(R.id.etFullName, "New Name")
        board.click(R.id.btnEdit)
        idleMainUntil { board.findViewById<TextView>(R.id.tvName).text == "New Name" }
        val saved = User(board)
        assertEquals("New Name", saved.name)
        // The second Edit click saved the name and uploaded the photo, whose stored path lies
        // under images/ at the API's address.
        assertTrue(saved.image.startsWith(StandIns.api.url + "images/"))

        board.click(R.id.cnstChangePassword)
        board.type(R.id.etOldPassword, "wrong")
        board.type(R.id.etNewPassword, "secret2")
        board.click(R.id.btnReset)
        idleMainUntil { latestToast() != null }
        // The server refuses a wrong old password with its message.
        assertEquals("Old password is incorrect", latestToast())
        board.type(R.id.etOldPassword, "secret1")
        board.click(R.id.btnReset)
        // After the right old password, the form collapses and secret2 logs in at the server.
        idleMainUntil { board.findViewById<View>(R.id.cnstOldPassword).visibility == View.GONE }
        assertEquals(true, api("login", "email" to user.getString("email"), "password" to "secret2")["status"])

        // Both changes sent, then the tab left before their answers come.
        board.click(R.id.btnEdit)
        board.type(R.id.etFullName, "Last Name")
        board.click(R.id.btnEdit)
        board.click(R.id.cnstChangePassword)
        board.type(R.id.etOldPassword, "secret2")
        board.type(R.id.etNewPassword, "secret3")
        board.click(R.id.btnReset)
        // Leaving the tab with both requests still out must not lose either one: once settled, the
        // name and secret3 have both taken effect.
        board.leaveFor(R.id.btn_home_dashboard)
        assertTrue(settled())
        assertEquals("Last Name", User(board).name)
        assertEquals(true, api("login", "email" to user.getString("email"), "password" to "secret3")["status"])
        board.leaveFor(R.id.btn_profile_dashboard)

        board.click(R.id.cnstLogout)
        // Confirming the logout dialog returns to LogIn and blanks the saved id.
        latestDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(next<Activity>(board) is LogIn)
        assertEquals("", User(board).id)
    }
}
