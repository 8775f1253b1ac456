/*
 * Lists search results in a RecyclerView, one row per MyAdsDetail showing its name and its
 * distance from the current position. onBindViewHolder fills each row through getDistance. A tap
 * opens AdsDetail with the chosen ad, and APIAddDetail then posts the user, the ad id and the
 * current coordinates. currentLat and currentLng are read by both getDistance and APIAddDetail.
 */
package com.valtaza.brakelights.Other

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.valtaza.brakelights.Model.MyAdsDetail
import com.valtaza.brakelights.Model.kCurrentUser
import com.valtaza.brakelights.R
import com.valtaza.brakelights.Utility.Networking.APIController
import com.valtaza.brakelights.Utility.Networking.APIUrl
import com.valtaza.brakelights.Utility.Networking.ServiceVolley

class SearchListAdapter(private val serchlist: Array<MyAdsDetail>, val context: Context) : RecyclerView.Adapter<SearchListAdapter.CustomCell>() {

    /**
     * Holds the row's views, looked up once when the row is inflated so that binding does not
     * search the view tree again.
     */
    class CustomCell(view: View) : RecyclerView.ViewHolder(view) {
        val tvSearchResult = view.findViewById<TextView>(R.id.tvSearchResult)
        val tvDistance = view.findViewById<TextView>(R.id.tvDistance)
        val cell = view.findViewById<ConstraintLayout>(R.id.conSearchCell)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomCell {
        val view = LayoutInflater.from(context).inflate(R.layout.search_list_cell, parent, false)
        return CustomCell(view)
    }

    override fun getItemCount() = serchlist.size


    override fun onBindViewHolder(holder: CustomCell, position: Int) {
        val listdata = serchlist[position]
        holder.tvSearchResult.setText(listdata.name)
        holder.tvDistance.setText(getDistance(listdata.latitude, listdata.longitude))

        holder.cell.setOnClickListener {

            val intent = Intent(context, AdsDetail::class.java)
            // The whole ad goes into the extra, so MyAdsDetail must be a type an Intent can carry.
            intent.putExtra("adsDetail", serchlist[position])

            context.startActivity(intent)

            // The post is made after the screen starts and its reply is ignored, so the tap never
            // waits on the network.
            APIAddDetail(serchlist[position].id)
        }

    }

    fun APIAddDetail(ad_id: String) {

        // The cast throws ClassCastException unless the adapter was built with an Activity as its
        // context.
        val activity = context as Activity
        val service = ServiceVolley(activity)
        val api = APIController(service)

        val params = hashMapOf<String, String>()
        params.put("userid", kCurrentUser.id)
        params.put("ad_id", ad_id)
        params.put("latitude", currentLat.toString())
        params.put("longitude", currentLng.toString())

        api.post(APIUrl.addetail, params) { data ->

        }

    }

    // Distance in km from the current location, or "" when either position is unknown
    fun getDistance(lat: String, lng: String): String {

        if (currentLat == 0.0 && currentLng == 0.0) {
            return ""
        } else if (lat.toDoubleOrNull() == null || lng.toDoubleOrNull() == null) {
            return ""
        } else {

            val locationA = Location("locationA")
            locationA.latitude = currentLat
            locationA.longitude = currentLng

            val locationB = Location("locationA")
            locationB.latitude = lat.toDouble()
            locationB.longitude = lng.toDouble()

            val distance = locationA.distanceTo(locationB)
            // distanceTo gives metres as a Float, so 12345 metres becomes 12.345 and prints as
            // "12.35 km", with the device locale's decimal separator.
            return String.format("%.2f", distance / 1000) + " km"
        }
    }
}
