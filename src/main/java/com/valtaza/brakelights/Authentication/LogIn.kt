/*
 * Signs a user in by email and password, and routes to the sign-up and password-reset screens.
 * onCreate prepares the window and layout, binds the views in Init and wires the three buttons in
 * action. A login click runs validation first, then APILogin posts the credentials with a device
 * type and device id. On success it stores the returned user in kCurrentUser before opening
 * DaseBoard; otherwise the server's message is toasted.
 */
package com.valtaza.brakelights.Authentication

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.valtaza.brakelights.Home.DaseBoard
import com.valtaza.brakelights.Model.kCurrentUser
import com.valtaza.brakelights.R
import com.valtaza.brakelights.Utility.Networking.APIController
import com.valtaza.brakelights.Utility.Networking.APIUrl
import com.valtaza.brakelights.Utility.Networking.ServiceVolley
import com.valtaza.brakelights.Utility.isValidEmail

class LogIn : AppCompatActivity() {


    private lateinit var etEmail : EditText
    private lateinit var etPassword : EditText
    private lateinit var btnLogin : Button
    private lateinit var btnSignUp : Button
    private lateinit var btnForgotPassword : Button
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setFullScreen()
        setContentView(R.layout.activity_log_in)
        // action reads the lateinit buttons, so Init has to run first.
        Init()
        action()
    }
    /**
     * The empty override swallows the back key, so this screen cannot be left with back.
     */
    override fun onBackPressed() {

    }
    
    // Lays the content out behind a transparent status bar.
    fun setFullScreen() {
        // Sets the bits with or, or clears only those bits with and of their inverse, then
        // reassigns the attributes so the window picks up the change.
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
            setWindowFlag(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false)
            window.statusBarColor = Color.TRANSPARENT
        }
    }
    
    private  fun Init(){
        etEmail = findViewById(R.id.et_email_login)
        etPassword = findViewById(R.id.et_password_login)
        btnLogin = findViewById(R.id.btn_login_login)
        btnSignUp = findViewById(R.id.btn_sign_up_login)
        btnForgotPassword = findViewById(R.id.btn_forgot_password_login)
    }
    
    private fun action(){
        btnLogin.setOnClickListener(View.OnClickListener {
            if (validation()) {
                APILogin()
            }
        })
        btnForgotPassword.setOnClickListener(View.OnClickListener {
            // LogIn is not finished here, so when ForgotPassword calls back on success the user
            // returns to this screen.
            val intent = Intent(this, ForgotPassword::class.java)
            startActivity(intent)
        })
        btnSignUp.setOnClickListener(View.OnClickListener {
            val intent = Intent(this, Register::class.java)
            startActivity(intent)
        })
    }
    
    fun validation():Boolean {
        // Both fields are trimmed of leading and trailing spaces and control characters and
        // written back, so a password " pw " is sent as "pw".
        etEmail.setText(etEmail.text.toString().trim { it <= ' ' })
        etPassword.setText(etPassword.text.toString().trim { it <= ' ' })
        // Email is checked before password, and only the first failing field gets an error.
        return if (etEmail.text.toString() == "") {
            etEmail.setError("Please enter email address")
            false
        } else if (!etEmail.text.toString().isValidEmail()) {
            etEmail.setError("Please enter valid email address")
            false
        } else if (etPassword.text.toString() == "") {
            etPassword.setError("Please enter password")
            false
        } else {
            true
        }

    }
    
    fun APILogin(){
        // Fallback device id when no push token is available.
        if (kCurrentUser.firebaseToken == "") {
            kCurrentUser.firebaseToken = "123"
        }
        
        val service = ServiceVolley(this)
        val api = APIController(service)
    
        // The request body always carries these four keys; device_type is the fixed string "A".
        var params = HashMap<String, String>()
        params["email"] = etEmail.text.toString()
        params["password"] = etPassword.text.toString()
        params["device_type"] = "A"
        params["device_id"] = kCurrentUser.firebaseToken
    
        api.post(APIUrl.login, params) { json ->
            if (json != null) {
                // Only a Boolean true status counts as success; any other value shows the server's
                // message instead.
                if (json.get("status") == true) {
                    // The reply must hold a "User" object here; org.json's getJSONObject throws if
                    // the key is absent or not an object.
                    val user = json.getJSONObject("User")
                    // kCurrentUser is updated before DaseBoard starts, so the next screen can read
                    // the signed-in user from it.
                    kCurrentUser.update(user)
                    // LogIn is not finished and stays beneath DaseBoard on the back stack.
                    val intent = Intent(this, DaseBoard::class.java)
                    startActivity(intent)
                } else {
                    val message = json.get("message").toString()
                    Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
