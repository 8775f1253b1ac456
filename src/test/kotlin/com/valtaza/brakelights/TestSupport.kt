package com.valtaza.brakelights

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.valtaza.brakelights.Home.DaseBoard
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.ApiServer
import stubs.PlacesServer
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Duration

/** The stand-ins of stubs/, started once, and the app pointed at them. */
object StandIns {
    val api = ApiServer()
    val places = PlacesServer()

    init {
        System.setProperty("brakelights.api", api.url)
        System.setProperty("brakelights.places", places.url)
    }
}

/** Runs the main looper until [done] holds: the stand-ins answer on other threads. */
fun idleMainUntil(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        if (done()) return true
        if (System.currentTimeMillis() > deadline) return false
        Thread.sleep(10)
    }
}

/** The manifest's launcher activity, started as the phone starts it. */
fun launch(): Activity {
    StandIns.api
    val app = RuntimeEnvironment.getApplication()
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val cls = Class.forName(intent.component!!.className) as Class<Activity>
    return Robolectric.buildActivity(cls, intent).setup().get()
}

/** The activity that [from] starts next (waiting for it), brought up as the phone would. */
@Suppress("UNCHECKED_CAST")
fun <T : Activity> next(from: Activity, timeoutMs: Long = 10_000): T {
    check(idleMainUntil(timeoutMs) { shadowOf(from).peekNextStartedActivity() != null }) { "nothing started from $from" }
    val intent = shadowOf(from).nextStartedActivity
    val cls = Class.forName(intent.component!!.className) as Class<Activity>
    return Robolectric.buildActivity(cls, intent).setup().get() as T
}

fun Activity.click(id: Int) = check(findViewById<View>(id).performClick())

fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

/** A form POST straight to the API stand-in, as another phone would send it. */
fun api(name: String, vararg fields: Pair<String, String>): JSONObject {
    val connection = URL(StandIns.api.url + name).openConnection() as HttpURLConnection
    connection.doOutput = true
    connection.outputStream.use { out ->
        out.write(fields.joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v, "UTF-8") }.toByteArray())
    }
    return JSONObject(connection.inputStream.bufferedReader().readText())
}

private var users = 0

/** A new user registered on the stand-in: its User object, password "secret1". */
fun newUser(name: String = "Driver"): JSONObject {
    users += 1
    val email = "user${System.nanoTime()}$users@example.com"
    return api("register", "name" to name, "email" to email, "phone_number" to "555${1_000_000 + users}",
        "password" to "secret1", "device_type" to "A", "device_id" to "123").getJSONObject("User")
}

/** [user] logged in as a person does it: launcher, Skip on Onboard, LogIn; the DaseBoard it opens. */
fun logIn(user: JSONObject = newUser()): DaseBoard {
    val login = logInScreen()
    login.type(R.id.et_email_login, user.getString("email"))
    login.type(R.id.et_password_login, "secret1")
    login.click(R.id.btn_login_login)
    return next(login)
}

/** [tab] tapped, the screen it replaces gone at once: before any answer to that screen's requests. */
fun DaseBoard.leaveFor(tab: Int) {
    click(tab)
    supportFragmentManager.executePendingTransactions()
}

/** The AlertDialog shown last. */
fun latestDialog(): AlertDialog = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().last()

fun latestToast(): String? = ShadowToast.getTextOfLatestToast()

/** Runs the main looper until no request's Loader is showing. */
fun settled() = idleMainUntil { ShadowDialog.getShownDialogs().none { it.isShowing && it !is AlertDialog } }

/** A [width] x [height] JPEG as the gallery hands it back: its content URI. */
fun galleryPicture(context: Context, width: Int, height: Int): Uri {
    val jpeg = ByteArrayOutputStream().also {
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()
    val uri = Uri.parse("content://media/external/images/media/${System.nanoTime()}")
    shadowOf(context.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(jpeg) }
    return uri
}

/** The LogIn screen, reached from the launcher through Onboard's Skip. */
fun logInScreen(): Activity = next<Activity>(launch()).let { onboard ->
    onboard.click(R.id.btnSkip)
    next(onboard)
}

/** A new user signed up as a person does it: LogIn, Sign up, Register; the DaseBoard it opens. */
fun signUp(name: String = "Driver"): DaseBoard {
    val login = logInScreen()
    login.click(R.id.btn_sign_up_login)
    val register = next<Activity>(login)
    register.type(R.id.etFullName, name)
    register.type(R.id.etEmail, "signup${System.nanoTime()}@example.com")
    register.type(R.id.etMobileNumber, "5550123456")
    register.type(R.id.etPassword, "secret1")
    register.click(R.id.btn_register)
    return next(register)
}
