/*
 * Shows one vehicle passed in the launching intent, lets the user page through its images, and
 * deletes it on the server after a confirmation dialog. onCreate stores the intent extra in
 * vehicleDetail, then Init binds the text views and fills them, action wires the buttons and
 * arrows, and setViewPager attaches the image pager. The pager's scroll listener and the arrow
 * clicks share currentIndex, and manageNextPrevious turns that index into arrow visibility.
 */
package com.valtaza.brakelights.Other

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.valtaza.brakelights.R
import com.valtaza.brakelights.Model.MyVehicleDetail
import com.valtaza.brakelights.Model.kCurrentUser
import com.valtaza.brakelights.Utility.Networking.APIController
import com.valtaza.brakelights.Utility.Networking.APIUrl
import com.valtaza.brakelights.Utility.Networking.ServiceVolley
import org.json.JSONObject

class VehicleDetail : AppCompatActivity() {

    /**
     * -1 means the pager has not yet reported a position; in that state manageNextPrevious keeps
     * both arrows hidden.
     */
    var currentIndex =  -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vehicle_detail)
        var data = intent?.getSerializableExtra("vehicleDetail")
        // Without the extra, vehicleDetail keeps its default-constructed MyVehicleDetail.
        if(intent!=null && data != null){
            // The cast throws ClassCastException if the extra is some other Serializable type.
            vehicleDetail = data as MyVehicleDetail
        }
        // Init must run before action, because action sets listeners on imgNext and imgPrevious,
        // which Init assigns.
        Init()
        action()
        setViewPager()
    }

    private lateinit var tvTitle:TextView
    private lateinit var carModel:TextView
    private lateinit var carMaker:TextView
    private lateinit var carYear:TextView
    private lateinit var carColor:TextView
    private lateinit var carPlateNumber:TextView
    private lateinit var carState:TextView
    private lateinit var pager:ViewPager
    private lateinit var imgPrevious:ImageView
    private lateinit var imgNext:ImageView

    private fun Init(){
        tvTitle = findViewById(R.id.tvTitleVD)
        carModel = findViewById(R.id.tvCarModelVD)
        carMaker = findViewById(R.id.tvCarMakerVD)
        carYear = findViewById(R.id.tvCarYearVD)
        carColor = findViewById(R.id.tvCarColorVD)
        carPlateNumber = findViewById(R.id.tvCarPlateNumberVD)
        carState = findViewById(R.id.tvCarStateVD)
        imgPrevious = findViewById(R.id.imgPrevious)
        imgNext = findViewById(R.id.imgNext)
        // SetData reads vehicleDetail, so onCreate must set it before calling Init.
        SetData()
    }

    private fun action(){
        var btnDelete = findViewById<Button>(R.id.btnDeleteVD)
        btnDelete.setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View?) {
                var builder = AlertDialog.Builder(this@VehicleDetail)
                builder.setMessage("Are you sure want to Delete ?")
                    .setCancelable(false)
                    .setPositiveButton("YES", DialogInterface.OnClickListener {
                            // On success, the delete request closes this screen through
                            // onBackPressed.
                            dialog, id -> APIDeleteVehicle()
                    })
                    .setNegativeButton("No", DialogInterface.OnClickListener{
                            dialog, id -> dialog.cancel()
                    })
                var dialog = builder.create()
                dialog.show()
            }
        })

        var btnback = findViewById<Button>(R.id.btnBackVD)
        btnback.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                this@VehicleDetail.onBackPressed()
            }
        })

        imgNext.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                // There is no bounds check here; at the last page the arrow is already hidden, and
                // ViewPager clamps out-of-range items.
                pager.setCurrentItem(currentIndex+1,true)
            }

        })

        imgPrevious.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                pager.setCurrentItem(currentIndex-1,true)
            }

        })

    }

    var vehicleDetail = MyVehicleDetail()


    /**
     * Example with 3 images: index 0 shows only next, 1 shows both, and 2 shows only previous.
     */
    fun manageNextPrevious(){
        imgPrevious.visibility = View.INVISIBLE
        imgNext.visibility = View.INVISIBLE
        if(currentIndex == -1) return
        if(currentIndex>0) imgPrevious.visibility = View.VISIBLE
        if(currentIndex<vehicleDetail.imagesList.size-1) imgNext.visibility = View.VISIBLE
    }

    fun setViewPager() {
        // Runs before any scroll callback, so currentIndex is still -1 and both arrows start
        // hidden.
        manageNextPrevious()
        pager = findViewById(R.id.pager)
        // Keeps two pages on each side of the current one alive, so nearby images are not rebuilt
        // while swiping.
        pager.offscreenPageLimit = 2
        pager.adapter = CarSlideAdapter(this, vehicleDetail.imagesList)
        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // position is the page at the left edge, so currentIndex follows the drag, not just
                // settled selections.
                currentIndex = position
                // Runs on every scroll callback, so the arrows can flip during a drag.
                manageNextPrevious()
            }

            override fun onPageSelected(position: Int) {
            }

        })
    }

    private fun SetData(){
        // For example, model "Civic" and year 2018 give the title "Civic (2018)".
        tvTitle.text = vehicleDetail.model + " (${vehicleDetail.year})"
        carModel.text = "Car Model: "+vehicleDetail.model
        carMaker.text= "Car Maker: "+vehicleDetail.make
        carYear.text = "Car Year: "+vehicleDetail.year
        carColor.text= "Car Color: "+vehicleDetail.color
        carPlateNumber.text= "Car License Plate Number: "+vehicleDetail.plate_number
        carState.text = "Car State/Providence: "+vehicleDetail.state
    }

    fun APIDeleteVehicle(){
        var service =  ServiceVolley(this)
        var api = APIController(service)
        var body = HashMap<String,Any?>()
        // The request sends the current user's id and this vehicle's id.
        body["userid"] = kCurrentUser.id
        body["vehicle_id"] = vehicleDetail.id

        api.post(APIUrl.deletevehicle,body) {
            response: JSONObject? ->
            if(response!=null){
                // get throws JSONException if the "status" key is missing.
                var status = response.get("status")
                // Only a JSON boolean true counts as success; the string "true" or the number 1
                // falls to the else branch.
                if(status == true){
                    this@VehicleDetail.onBackPressed()
                }else{
                    // Shows the server's message as a short toast and leaves the screen open.
                    var message = response.get("message").toString()
                    Toast.makeText(this,message, Toast.LENGTH_SHORT).show()

                }
            }
        }
    }

}
