/*
 * Lets the user ask for a password reset by email. onCreate sets up the window, inflates the
 * layout, binds the two views in Init and then wires the button in action. A click runs
 * validation, and only if it passes does APIForgotPassword post the trimmed email to
 * APIUrl.forgot. Any non-null reply has its server message toasted, and a successful status also
 * closes the screen.
 */
package com.valtaza.brakelights.Authentication

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.valtaza.brakelights.R
import com.valtaza.brakelights.Utility.Networking.APIController
import com.valtaza.brakelights.Utility.Networking.APIUrl
import com.valtaza.brakelights.Utility.Networking.ServiceVolley
import com.valtaza.brakelights.Utility.isValidEmail

class ForgotPassword : AppCompatActivity() {
    
    private lateinit var btnNext : Button
    private lateinit var etEmail : EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Window flags are applied before setContentView so the layout is drawn under the status
        // bar from the start.
        setFullScreen()
        setContentView(R.layout.activity_forgot_password)
        // Init must run before action, because action reads the lateinit button, which would throw
        // if accessed unset.
        Init()
        action()
        
    }
    
    // Lays the content out behind a transparent status bar.
    fun setFullScreen() {
        // Sets the given bits with or, or clears just those bits with and of their inverse, then
        // assigns the attributes back so the window applies the change.
        fun setWindowFlag(bits: Int, on: Boolean) {
            val win = window
            val winParams = win.attributes
            if (on) {
                winParams.flags = winParams.flags or bits
            } else {
                winParams.flags = winParams.flags and bits.inv()
            }
            win.attributes = winParams
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            setWindowFlag(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, true)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop the translucent flag is cleared again, so the window draws its own
            // status bar color, here a transparent one.
            setWindowFlag(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false)
            window.statusBarColor = Color.TRANSPARENT
        }
    }
    
    private  fun Init(){
        btnNext = findViewById(R.id.btn_next_forgot_password)
        etEmail = findViewById(R.id.et_email_forgot_password)
    }
    
    private fun action(){
        btnNext.setOnClickListener {
            if (validation()) {
                APIForgotPassword()
            }
        }
    }
    
    fun validation():Boolean {
        etEmail.setText(etEmail.text.toString().trim { it <= ' ' })
        // Checks stop at the first failure, so only one error is shown at a time.
        return if (etEmail.text.toString() == "") {
            etEmail.setError("Please enter email address")
            false
        } else if (!etEmail.text.toString().isValidEmail()) {
            etEmail.setError("Please enter valid email address")
            false
        }  else {
            true
        }

    }
    fun APIForgotPassword(){
        
        val service = ServiceVolley(this)
        val api = APIController(service)

        var params = HashMap<String, String>()
        params["email"] = etEmail.text.toString()
        // A null reply is ignored without any message to the user.
        api.post(APIUrl.forgot, params) { json ->
            if (json != null) {
                // Only a Boolean true counts as success. On success the default back handling
                // finishes this screen, and the toast below still shows because it uses the
                // application context.
                if (json.get("status") == true) {
                    onBackPressed()
                }
                val message = json.get("message").toString()
                Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT).show()

            }
        }
    }
    
    
}
