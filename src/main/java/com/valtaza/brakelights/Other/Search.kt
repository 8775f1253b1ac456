/*
 * Searches for mechanics near a chosen location and lists the results. Each start refreshes the
 * search, and when addAddress is set it first shows address in the text field and afterwards
 * clears that flag. The GPS button copies currentLat and currentLng into lat and lng, fills the
 * field by reverse geocoding, and searches again. APISearchList sends the service name from
 * tvElectricShop with lat and lng, or with currentLat and currentLng when both lat and lng are
 * 0.0. It then replaces the adapter with one built from the returned list.
 */
package com.valtaza.brakelights.Other

import android.content.Intent
import android.location.Geocoder
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.valtaza.brakelights.R
import com.valtaza.brakelights.Model.MyAdsList
import com.valtaza.brakelights.Model.kCurrentUser
import com.valtaza.brakelights.Utility.Networking.APIController
import com.valtaza.brakelights.Utility.Networking.APIUrl
import com.valtaza.brakelights.Utility.Networking.ServiceVolley

import java.io.IOException
import java.util.Locale

/**
 * reverseGeocode and APISearchList treat 0.0 as no known position.
 */
var currentLat = 0.0
var currentLng = 0.0

class Search : AppCompatActivity() {
    private lateinit var etNearBy :TextView
    private lateinit var tvElectricShop :TextView
    companion object{const val REQUEST_PERMISSION = 1}
    var recyclerView : RecyclerView?=null
    var serchlist = MyAdsList()

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        etNearBy = findViewById(R.id.etNearBy)
        tvElectricShop = findViewById(R.id.tvElectricShop)

        recyclerView = findViewById(R.id.recycleViewSearchList)
        recyclerView!!.layoutManager = LinearLayoutManager(this)
        recyclerView!!.adapter = SearchListAdapter(serchlist.list, this)


        findViewById<Button>(R.id.btnCancel).setOnClickListener {
            onBackPressed()
        }
        findViewById<Button>(R.id.btnNearBy).setOnClickListener {
            val intent = Intent(this, AddAddress::class.java)
            startActivity(intent)
        }
        findViewById<Button>(R.id.btnUseGPS).setOnClickListener {
            lat = currentLat
            lng = currentLng
            reverseGeocode()

            APISearchList()

        }

    }

    override fun onStart() {
        super.onStart()
        // Set before APISearchList, which reads this label as the service parameter.
        tvElectricShop.text = "Mechanic"
        if (addAddress == true){
            etNearBy.text = address
        }

        APISearchList()
        // Cleared after use so that later starts keep whatever etNearBy holds instead of
        // overwriting it with address.
        addAddress = false
    }

    fun reverseGeocode(){
        // Skips only when both coordinates are 0.0, so a position with one zero coordinate, such
        // as 0.0, 35.2, is still looked up.
        if(currentLat != 0.0 || currentLng != 0.0) {
            val geocoder = Geocoder(this, Locale.getDefault())
            // No address (null or an IOException) when the geocoder service can't be reached.
            val addresses = try { geocoder.getFromLocation(currentLat, currentLng, 1) } catch (e: IOException) { null }
            // maxResults is 1, so at most the first match is used, and only its first address
            // line.
            if (addresses != null && addresses.size > 0) {
                val firstAddress = addresses[0]
                val addressString = firstAddress.getAddressLine(0)
                etNearBy.text = addressString
            }
        }
    }

    fun APISearchList(){
        val serviceVolley = ServiceVolley(this)
        val apiController = APIController(serviceVolley)
        val param = HashMap<String, Any>()
        param["userid"] = kCurrentUser.id
        param["service"] = tvElectricShop.text.toString()
        // With lat 0.0, lng 0.0 and currentLat 12.5, the request sends latitude "12.5", because
        // coordinates are sent as strings.
        if(lat == 0.0 && lng == 0.0) {
            param["latitude"] = currentLat.toString()
            param["longitude"] = currentLng.toString()
        }else{
            param["latitude"] = lat.toString()
            param["longitude"] = lng.toString()
        }
        apiController.post(APIUrl.searchmechanic, param){
            if(it!=null){
                if(it["status"] == true){
                    serchlist = MyAdsList()
                    val array = it.getJSONArray("Mechanics")
                    serchlist.update(array)
                    // A new adapter is built because the list reference changes with each
                    // response. Unlike Notification, this screen shows no label for an empty
                    // result.
                    recyclerView!!.adapter = SearchListAdapter(serchlist.list, this)
                    recyclerView!!.adapter!!.notifyDataSetChanged()
                }else{
                    val message = it["message"].toString()
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }


}
