/*
 * Lets the user search for places by text and pick one. Each change to the search field posts an
 * autocomplete request built from placesUrl and googlekey, and an OK reply rebuilds the
 * AddressList and attaches a new AddAddressAdapter. Tapping a row calls back into
 * onAddressSelected, which requests that place's details, stores its coordinates in lat and lng
 * and then leaves the screen. A reply with any other status shows its message as a toast.
 */
package com.valtaza.brakelights.Other

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.valtaza.brakelights.Model.AddressList
import com.valtaza.brakelights.Model.AddressListData
import com.valtaza.brakelights.R
import com.valtaza.brakelights.Utility.Networking.APIController
import com.valtaza.brakelights.Utility.Networking.ServiceVolley
import com.valtaza.brakelights.Utility.Networking.googlekey
import com.valtaza.brakelights.Utility.Networking.placesUrl

import java.net.URLEncoder

class AddAddress : AppCompatActivity() {

    private lateinit var etSearchAddress: EditText
    /**
     * Set in onCreate; the network callbacks reach it through !!, so it must be assigned before a
     * reply is handled.
     */
    var recyclerView:RecyclerView?=null
    var addresslist = AddressList()
    private var watcher: TextWatcher? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_address)
        etSearchAddress=findViewById(R.id.et_search_address)
        // Runs a first search with whatever text the field holds at creation.
        APISearchPlace()
        recyclerView = findViewById(R.id.recycle_search_address)
        recyclerView!!.layoutManager = LinearLayoutManager(this)
        recyclerView!!.adapter=AddAddressAdapter(addresslist.list,this)
        findViewById<Button>(R.id.btn_back_address).setOnClickListener {
            onBackPressed()
        }
    }

    fun onAddressSelected(place:AddressListData){

        APIPlaceDetail(place)
    }

    override fun onStart() {
        super.onStart()
        // The watcher of an earlier start goes first, so that each edit searches only once.
        etSearchAddress.removeTextChangedListener(watcher)
        watcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            // This fires before the edit is applied, so its request carries the old text;
            // onTextChanged then sends a second request with the new text.
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                APISearchPlace()
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                APISearchPlace()
            }
        }
        etSearchAddress.addTextChangedListener(watcher)
    }
    fun APISearchPlace(){
        var serviceVolley = ServiceVolley(this,false)
        var apiController = APIController(serviceVolley)
        var hashParams=HashMap<String,String>()
        // The query is URL-encoded as UTF-8, so spaces and symbols survive; every parameter rides
        // in the URL and hashParams stays empty.
        apiController.post(placesUrl + "place/autocomplete/json?input="+ URLEncoder.encode(etSearchAddress.text.toString(), "UTF-8")+"&key=" + googlekey ,hashParams){
            Log.d("PlaceAPi",it.toString())
            // A null reply is ignored, and the list keeps its previous rows.
            if (it!=null)
                if(it["status"]=="OK"){
                    // A fresh list and a new adapter are built for each OK reply, so rows from the
                    // previous query are dropped.
                    addresslist=AddressList()

                    var predictions = it.getJSONArray("predictions")
                    addresslist.update(predictions)
                    recyclerView!!.adapter = AddAddressAdapter(addresslist.list,this)
                    recyclerView!!.adapter!!.notifyDataSetChanged()
                }
                else {
                    var data = it["message"].toString()
                    Toast.makeText(this, data, Toast.LENGTH_SHORT).show()
                }

        }
    }

    fun APIPlaceDetail(place: AddressListData){
        var serviceVolley = ServiceVolley(this)
        var apiController = APIController(serviceVolley)
        var hashParams=HashMap<String,String>()
        // The chosen entry's place_id is sent as the reference parameter.
        apiController.post(placesUrl + "place/details/json?reference="+ place.place_id +"&sensor=true&key=" + googlekey ,hashParams){
            if (it!=null)
                if(it["status"]=="OK"){
                 var result = it.getJSONObject("result")
                    var geometry = result.getJSONObject("geometry")
                    var location = geometry.getJSONObject("location")

                    // The coordinates are read as strings and parsed, so a non-numeric value
                    // throws NumberFormatException here.
                    lat = location.getString("lat").toDouble()
                    lng = location.getString("lng").toDouble()
                    // The screen closes only after lat and lng are set.
                    onBackPressed()
                }
                else {
                    var data = it["message"].toString()
                    Toast.makeText(this, data, Toast.LENGTH_SHORT).show()
                }

        }
    }
}
