/*
 * Shows one ad's details from the launching intent, with a paged image gallery and buttons to
 * call, email, text, map or delete it. onCreate reads the extras first. Then init fills the text
 * views, action wires the click handlers and setViewPager attaches the gallery. The pager's scroll
 * callback writes currentIndex, manageNextPrevious reads it to show the arrows, and the arrow
 * clicks page from it. Deletion posts to the server and leaves the screen only when the reply
 * reports success.
 */
package com.valtaza.brakelights.Other

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.ViewPager

import com.valtaza.brakelights.R
import com.valtaza.brakelights.Model.MyAdsDetail
import com.valtaza.brakelights.Model.kCurrentUser
import com.valtaza.brakelights.Utility.Networking.APIController
import com.valtaza.brakelights.Utility.Networking.APIUrl
import com.valtaza.brakelights.Utility.Networking.ServiceVolley

import org.json.JSONObject

class AdsDetail : AppCompatActivity() {

    private lateinit var tv_title: TextView
    private lateinit var tvWorkingHour: TextView
    private lateinit var tvDescription: TextView
    private lateinit var tvservice1: TextView
    private lateinit var pager: ViewPager
    private lateinit var imgPrevious: ImageView
    private lateinit var imgNext: ImageView
    /**
     * Page shown by the pager. -1 means no scroll callback has fired yet, which keeps both arrows
     * hidden.
     */
    var currentIndex = -1
    var adsDetail: MyAdsDetail = MyAdsDetail()
    var isEditable: Boolean = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ads_detail)
        // The extras must be read before init, which fills views from adsDetail and uses
        // isEditable to hide the delete controls. Without the extra, the empty MyAdsDetail is
        // kept.
        intent?.let {
            (it.getSerializableExtra("adsDetail"))?.let {
                adsDetail = it as MyAdsDetail
            }
        }
        intent?.let {
            isEditable = it.getBooleanExtra("isEditable", false)
        }

        init();
        action();
        setViewPager()
    }

    private fun init() {
        tv_title = findViewById(R.id.tv_title)
        tvWorkingHour = findViewById(R.id.tvWorkingHour)
        tvDescription = findViewById(R.id.tvDescription)
        tvservice1 = findViewById(R.id.tvservice1)
        imgPrevious = findViewById(R.id.imgPrevious)
        imgNext = findViewById(R.id.imgNext)
        // INVISIBLE hides the delete button and icon but keeps their layout space, so the rest of
        // the screen does not shift when isEditable is false.
        if (isEditable == false) {
            findViewById<Button>(R.id.btnDeleteAds).visibility = View.INVISIBLE;
            findViewById<ImageView>(R.id.imgDeleteAds).visibility = View.INVISIBLE;
        }
        tv_title.setText(adsDetail.name);
        tvWorkingHour.setText("Working Hours: ${adsDetail.working_hours}");

        tvDescription.setText(adsDetail.description);
        tvservice1.setText(adsDetail.services);
    }


    private fun action() {
        findViewById<Button>(R.id.btnDeleteAds).setOnClickListener {
            val builder = AlertDialog.Builder(this)
            // setCancelable(false) means the dialog closes only through YES, which starts the
            // delete request, or through No.
            builder.setMessage("Are you sure want to Delete ?").setCancelable(false)
                .setPositiveButton("YES") { _, _ ->
                    APIDeleteAds()
                }.setNegativeButton("No") { dialog, _ ->
                    dialog.cancel()
                }
            val alert = builder.create()
            alert.show()

        }
        findViewById<Button>(R.id.btnBack).setOnClickListener {
            onBackPressed()
        }
        findViewById<ConstraintLayout>(R.id.cnstCall).setOnClickListener { view ->
            callPhone()
        }
        findViewById<ConstraintLayout>(R.id.cnstEmail).setOnClickListener { view ->
            val email = Intent(
                Intent.ACTION_SENDTO,
                Uri.fromParts("mailto", adsDetail.email, null)
            )
            startActivity(Intent.createChooser(email, "Send Email"))
        }
        findViewById<ConstraintLayout>(R.id.cnstChat).setOnClickListener { view ->
            val smsIntent = Intent(Intent.ACTION_SENDTO)

            val uri = Uri.parse("smsto:" + adsDetail.contact)
            smsIntent.data = uri
            startActivity(smsIntent)
        }
        findViewById<ConstraintLayout>(R.id.cnstLocatiom).setOnClickListener { view ->
            if (!adsDetail.latitude.equals("") && !adsDetail.longitude.equals("")) {
                val strUri =
                    "http://maps.google.com/maps?q=loc:" + adsDetail.latitude + "," + adsDetail.longitude + " (" + adsDetail.address + ")"
                val intent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(strUri)
                )
                startActivity(intent)
            }
        }
        // The arrow handlers use pager, which is assigned later in setViewPager. They run only on
        // a click after onCreate has finished.
        imgNext.setOnClickListener {
                pager.setCurrentItem(
                    currentIndex + 1,
                    true
                )
        }
        imgPrevious.setOnClickListener {
                pager.setCurrentItem(
                    currentIndex - 1,
                    true
                )

        }
    }

    /**
     * An arrow is shown only where a neighbouring page exists. With three images, index 0 shows
     * next only, index 1 shows both and index 2 shows previous only.
     */
    fun manageNextPrevious() {
        imgPrevious.visibility = View.INVISIBLE
        imgNext.visibility = View.INVISIBLE
        if (currentIndex==-1){
            return
        }

            if (currentIndex > 0) {
                imgPrevious.visibility = View.VISIBLE
            }
            if (currentIndex < adsDetail.imagesList.size-1) {
                imgNext.visibility = View.VISIBLE
            }



    }

    fun setViewPager() {
        // This is called before the pager exists so the arrows start hidden. It touches only the
        // arrow views, which init has already bound.
        manageNextPrevious()
        pager = findViewById(R.id.pager);
        pager.offscreenPageLimit = 2
        pager.adapter = CarSlideAdapter(
            this,
            adsDetail.imagesList
        )
        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                // onPageScrolled fires repeatedly during a drag. currentIndex and the arrows
                // therefore follow the leftmost visible page as it moves, not only the settled
                // page.
                currentIndex = position
                manageNextPrevious()
            }

            override fun onPageSelected(position: Int) {}
            override fun onPageScrollStateChanged(state: Int) {}
        })
    }

    private val MY_PERMISSIONS_REQUEST_CALL_PERMISSION: Int = 42
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray
    ) {
        // Only the call request code is handled. On grant, the dialer is opened for the ad's
        // contact.
        if (requestCode == MY_PERMISSIONS_REQUEST_CALL_PERMISSION) {
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                callPhone()
            }
        }
    }

    fun callPhone() {
        // ACTION_DIAL opens the dialer with the number filled in and leaves placing the call to
        // the user.
        startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + adsDetail.contact)))
    }

    fun APIDeleteAds() {
        val volleyDefaultInstance = ServiceVolley(this)
        val api = APIController(volleyDefaultInstance)
        val body = java.util.HashMap<String, Any>()
        body["userid"] = kCurrentUser.id
        body["ad_id"] = adsDetail.id
        // Only a JSON boolean true in status counts as success and closes the screen. Any other
        // status shows the server message, and a null response gives no feedback.
        api.post(APIUrl.deletead, body) { response: JSONObject? ->
            if (response != null) {
                if (response.get("status") == true) {
                    onBackPressed()

                } else
                    Toast.makeText(
                        this,
                        response.get("message").toString(),
                        Toast.LENGTH_SHORT
                    ).show()
            }
        }


    }

}
