/*
 * Shows the splash layout for two seconds and then opens the next screen. onCreate builds a User
 * from this context and assigns it to the shared kCurrentUser. A non-empty id sends the user to
 * DaseBoard and any other id sends them to Onboard. setFullScreen configures the status bar in the
 * same way Register does.
 */
package com.valtaza.brakelights.Authentication

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.valtaza.brakelights.Home.DaseBoard
import com.valtaza.brakelights.Model.User
import com.valtaza.brakelights.Model.kCurrentUser
import com.valtaza.brakelights.R
import java.util.Timer
import java.util.TimerTask

class Splash : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setFullScreen()

        setContentView(R.layout.activity_splash)


        kCurrentUser = User(this)
        var intent = Intent(this, Onboard::class.java)
        // The destination is fixed here, before the timer starts, so the timer task only launches
        // it.
        if (kCurrentUser.id != ""){
            intent = Intent(this, DaseBoard::class.java)
        }
        // The second argument false makes this a non-daemon timer thread. After 2000 ms, run calls
        // startActivity on that thread and then cancels the timer.
        val timer = Timer("SettingUp", false)
        timer.schedule(object : TimerTask() {
            override fun run() {
                startActivity(intent)
                // Its one task done, the timer's thread ends.
                timer.cancel()
            }
        }, 2000L)

    }

    /**
     * Sets the status bar translucent on API 19–20, lays content out behind it on API 19 and
     * above, and on API 21 and above clears the translucent flag and gives the bar a transparent
     * color.
     */
    @SuppressLint("ObsoleteSdkInt")
    fun setFullScreen() {
        fun setFlag(bits: Int, on: Boolean) {
            val win: Window = window
            val layoutParams: WindowManager.LayoutParams = win.attributes
            if (on) {
                layoutParams.flags = layoutParams.flags or bits
            } else {
                layoutParams.flags = layoutParams.flags and bits.inv()
            }
            win.attributes = layoutParams
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            setFlag(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, true)
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT){
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            setFlag(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false)
            window.statusBarColor = Color.TRANSPARENT
        }
    }

}
