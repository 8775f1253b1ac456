/*
 * Hosts a five-tab dashboard: the selectedTab value drives manageTabColor, which greys every tab,
 * highlights the chosen one and swaps the matching fragment into the R.id.fragment container. The
 * plus tab works in two steps. The first tap opens CreateAlert. A tap while it is open registers a
 * success listener and asks the fragment to submit. A reported success shows the cnstAlertSuccess
 * overlay, and tapping that overlay returns to Home. At startup the activity also reads the last
 * known location into the shared currentLat/currentLng, first requesting fine-location permission
 * under request code 41 if needed.
 */
package com.valtaza.brakelights.Home

import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationServices
import com.valtaza.brakelights.R
import com.valtaza.brakelights.Other.currentLat
import com.valtaza.brakelights.Other.currentLng

/**
 * Reassigned on every getCurrentLocation call; reading it before the first call throws
 * UninitializedPropertyAccessException.
 */
internal lateinit var fusedLocationClient: FusedLocationProviderClient
private var userLocationCallback: LocationCallback? = null

class DaseBoard : AppCompatActivity() {
    private lateinit var imgHome: ImageView
    private lateinit var imgMyAds: ImageView
    private lateinit var imgPlus: ImageView
    private lateinit var imgVehicle: ImageView
    private lateinit var imgProfile: ImageView
    private lateinit var tvHome: TextView
    private lateinit var tvMyAds: TextView
    private lateinit var tvVehicle: TextView
    private lateinit var tvProfile: TextView
    /**
     * Values 1 to 5 stand for Home, My Ads, create alert, Vehicle and Profile; any other value
     * leaves every tab grey and commits a transaction that replaces nothing.
     */
    var selectedTab = 0
    private lateinit var cnstAlertSuccess: ConstraintLayout


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dase_board)
        // The location result arrives asynchronously and touches no views, so this can run before
        // the views below are bound.
        getCurrentLocation()

        imgHome = findViewById(R.id.img_home_dashboard)
        imgMyAds = findViewById(R.id.img_my_ads_dashboard)
        imgPlus = findViewById(R.id.img_plush)
        imgVehicle = findViewById(R.id.img_vehicle_dashboard)
        imgProfile = findViewById(R.id.img_profile_dashboard)

        tvHome = findViewById(R.id.tv_home_dashboard)
        tvMyAds = findViewById(R.id.tv_my_ads_dashboard)
        tvVehicle = findViewById(R.id.tv_vehicle_dashboard)
        tvProfile = findViewById(R.id.tv_profile_dashboard)
        cnstAlertSuccess = findViewById(R.id.cnstAlertSuccess)

        cnstAlertSuccess.visibility = View.GONE

        // Every onCreate, including a recreation, starts on Home and puts a new Home fragment in
        // the container.
        selectedTab = 1
        manageTabColor()

        findViewById<ConstraintLayout>(R.id.btn_home_dashboard).setOnClickListener {
            selectedTab = 1
            manageTabColor()
        }

        findViewById<ConstraintLayout>(R.id.btn_my_ads_dashboard).setOnClickListener {
            selectedTab = 2
            manageTabColor()
        }

        // While the create-alert tab is open, this button submits the form
        findViewById<ConstraintLayout>(R.id.cnstAlert).setOnClickListener {
            if (selectedTab == 3){
                // This cast depends on the container still holding the CreateAlert that
                // manageTabColor placed there when tab 3 was chosen.
                val fragment = supportFragmentManager.findFragmentById(R.id.fragment) as CreateAlert
                // The listener is attached before submitting so that a success reported during the
                // submit reaches this activity.
                setCreateSuceessListener()
                fragment.submitBtnClick()
            }
            else{
                selectedTab = 3
                manageTabColor()
            }
        }

        findViewById<ConstraintLayout>(R.id.btn_vehicle_dashboard).setOnClickListener {
            selectedTab = 4
            manageTabColor()
        }

        findViewById<ConstraintLayout>(R.id.btn_profile_dashboard).setOnClickListener {
            selectedTab = 5
            manageTabColor()
        }

        // Hiding the overlay and going back to Home also replaces the CreateAlert fragment with a
        // fresh Home.
        cnstAlertSuccess.setOnClickListener {
            cnstAlertSuccess.visibility = View.GONE
            selectedTab = 1
            manageTabColor()
        }
    }

    /**
     * Every tab is first reset to grey, then only the selected one is highlighted; the plus tab
     * has no label and changes its drawable instead of a tint. Each call builds a new fragment
     * instance, so tapping the current tab again rebuilds it.
     */
    fun manageTabColor() {
        val greyColor = Color.parseColor("#333333")
        val highlightColor = Color.parseColor("#FF3D3D")

        imgHome.setColorFilter(greyColor)
        imgMyAds.setColorFilter(greyColor)
        imgVehicle.setColorFilter(greyColor)
        imgProfile.setColorFilter(greyColor)
        imgPlus.setImageResource(R.drawable.ic_plus)

        tvHome.setTextColor(greyColor)
        tvMyAds.setTextColor(greyColor)
        tvVehicle.setTextColor(greyColor)
        tvProfile.setTextColor(greyColor)
        val transaction = supportFragmentManager.beginTransaction()

        if (selectedTab == 1) {
            tvHome.setTextColor(highlightColor)
            imgHome.setColorFilter(highlightColor)
            transaction.replace(R.id.fragment,Home())
        } else if (selectedTab == 2) {
            tvMyAds.setTextColor(highlightColor)
            imgMyAds.setColorFilter(highlightColor)
            transaction.replace(R.id.fragment,MyAds())
        } else if (selectedTab == 3) {
            // The plus tab's icon switches to the done icon to show that the next tap submits.
            imgPlus.setImageResource(R.drawable.ic_done)
            transaction.replace(R.id.fragment,CreateAlert())
        } else if (selectedTab == 4) {
            tvVehicle.setTextColor(highlightColor)
            imgVehicle.setColorFilter(highlightColor)
            transaction.replace(R.id.fragment,MyVehicle())
        } else if (selectedTab == 5) {
            tvProfile.setTextColor(highlightColor)
            imgProfile.setColorFilter(highlightColor)
            transaction.replace(R.id.fragment,Profile())
        }
        // commit() schedules the replacement rather than running it immediately.
        transaction.commit()

    }

    /**
     * The message text is ignored; the overlay stays visible until it is tapped.
     */
    fun setCreateSuceessListener() {
        val fragment = supportFragmentManager.findFragmentById(R.id.fragment) as CreateAlert
        fragment.setAlertCreateSuccess(object : CreateAlert.AlertCreateSuccess {
            override fun onAlertCreateSuccess(message: String) {
                cnstAlertSuccess.visibility = View.VISIBLE
            }



        })
    }

    /**
     * Without permission this only starts the request and returns, and onRequestPermissionsResult
     * calls back here once it is granted. lastLocation can be null when the device has no recent
     * fix, in which case currentLat and currentLng keep their previous values. It reads the
     * location once and does not track later changes.
     */
    fun getCurrentLocation() {
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        if (ActivityCompat.checkSelfPermission(
                this,
                android.Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this, arrayOf<String>(android.Manifest.permission.ACCESS_FINE_LOCATION),
                41
            )
        }

        else {
            fusedLocationClient.lastLocation.addOnSuccessListener { location ->
                Log.d("location", "$location")
                location?.let {
                    currentLat = it.latitude
                    currentLng = it.longitude
                }
            }
        }

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Hands on the answers to what a tab's fragment asked for, such as Profile's camera.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        Log.d("locat123Arraf", "locat123Arraf")
        if (requestCode == 41) {
            // grantResults is empty when the request is cancelled, so that case falls to the else
            // branch and no location is read.
            if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                getCurrentLocation()
                Log.d("locat123", "Locat123")
            }

            else {
                Log.d("locat12345", "Locat12345")
            }
        }
    }
    fun getLocationUpdate()
    {
    }

    /**
     * Because super is not called, pressing Back neither finishes the activity nor pops a
     * fragment.
     */
    override fun onBackPressed() {
    }
}
