/*
 * Lets a new user register by collecting full name, email, mobile number and password, checking
 * them locally and posting them to the registration endpoint. onCreate sets the window flags,
 * inflates the layout, binds the views in Init and only then attaches click handlers in action,
 * because the lateinit views must be assigned before any listener reads them. The register button
 * calls APIRegister only when validation returns true. A successful response refreshes the shared
 * kCurrentUser and opens DaseBoard, and a failed one shows the server's message in a Toast.
 */
package com.valtaza.brakelights.Authentication

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.Window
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
import com.valtaza.brakelights.Utility.isValidContact
import com.valtaza.brakelights.Utility.isValidEmail

class Register : AppCompatActivity() {

    /**
     * These inputs are assigned in Init and read by validation and APIRegister; reading one before
     * Init runs throws, since they are lateinit.
     */
    private lateinit var etFullName     : EditText
    private lateinit var etEmail        : EditText
    private lateinit var etMobileNumber : EditText
    private lateinit var etPassword     : EditText

    //  Button
    private lateinit var btnBackLogin   : Button
    private lateinit var btnRegister    : Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setFullScreen()
        setContentView(R.layout.activity_register)

        Init()
        action()
    }

    @SuppressLint("ObsoleteSdkInt")
    fun setFullScreen(){
        // Reads the window's attributes, sets or clears the given bits in flags, then writes the
        // attributes back, because the window only applies the change on that assignment.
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

        // On API 19–20 only, the status bar is made translucent. For example, on API 21 this block
        // is skipped, the next one lays content out behind the status bar, and the last clears the
        // translucent flag and makes the bar transparent instead.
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

    private fun Init() {

        etFullName              = findViewById(R.id.etFullName)
        etEmail                 = findViewById(R.id.etEmail)
        etMobileNumber          = findViewById(R.id.etMobileNumber)
        etPassword              = findViewById(R.id.etPassword)

        btnBackLogin            = findViewById(R.id.btn_login_register)
        btnRegister             = findViewById(R.id.btn_register)
    }

    private fun action() {

        btnBackLogin.setOnClickListener {
            onBackPressed()
        }

        btnRegister.setOnClickListener {
            if (validation()) {
                APIRegister()
            }

        }
    }

    fun validation(): Boolean {

        // Removes leading and trailing characters up to and including space and writes the result
        // back to each field, so the checks below and APIRegister both see the trimmed text; "  "
        // becomes "" and fails the empty check.
        etFullName.setText(etFullName.text.toString().trim { it <= ' ' })
        etEmail.setText(etEmail.text.toString().trim { it <= ' ' })
        etMobileNumber.setText(etMobileNumber.text.toString().trim { it <= ' ' })
        etPassword.setText(etPassword.text.toString().trim { it <= ' ' })

        // The checks run in field order and stop at the first failure, so only one field gets an
        // error per press and false is returned. The password is only checked for being non-empty.
        if (etFullName.text.toString() == "") {
            etFullName.error = "Please enter Full Name"
        } else if (etEmail.text.toString() == "") {
            etEmail.error = "Please enter email address"
        } else if (!etEmail.text.toString().isValidEmail()) {
            etEmail.error = "Please enter valid email address"
        } else if (etMobileNumber.text.toString() == "") {
            etMobileNumber.error = "Please enter  Mobile Number"
        } else if (!etMobileNumber.text.toString().isValidContact()) {
            etMobileNumber.error = "Please enter valid Mobile Number"
        }  else if (etPassword.text.toString() == "") {
            etPassword.error = "Please enter password"
        } else {
            return true
        }

        return false
    }

    fun APIRegister(){

        // An empty token is replaced with "123" before the request, so device_id is never sent
        // empty.
        if (kCurrentUser.firebaseToken == ""){
            kCurrentUser.firebaseToken = "123"
        }

        val service = ServiceVolley(this)
        val api = APIController(service)

        val param = HashMap<String,String>()

        param.put("name"            , etFullName.text.toString())
        param.put("email"           , etEmail.text.toString())
        param.put("phone_number"    , etMobileNumber.text.toString())
        param.put("password"        , etPassword.text.toString())
        param.put("device_type"     , "A")
        param.put("device_id"       , kCurrentUser.firebaseToken)

        // A null json produces no effect and no message. Otherwise the status value decides
        // between opening DaseBoard and showing a Toast.
        api.post(APIUrl.register, param) { json ->
            if (json != null) {
                // This is an equality test against the Boolean true, so a status that arrives as a
                // string or a number goes to the message branch.
                if (json.get("status") == true) {
                    kCurrentUser.update(json.getJSONObject("User"))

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
