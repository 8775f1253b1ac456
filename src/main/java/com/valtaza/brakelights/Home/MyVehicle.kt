/*
 * Shows the signed-in user's vehicles in a list and opens the add-vehicle screen from a button.
 * onCreateView builds the views and attaches a MyVehicleListAdapter. That adapter reads the global
 * myehiclelist rather than holding its own data. Each time the fragment starts, APIMyVehicleList
 * posts the user id, replaces myehiclelist with the parsed response, and then notifies the
 * adapter. Because of that, the global has to be reassigned before notifyDataSetChanged runs.
 */
package com.valtaza.brakelights.Home

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valtaza.brakelights.Model.MyVehicleList
import com.valtaza.brakelights.Model.kCurrentUser
import com.valtaza.brakelights.Model.myehiclelist
import com.valtaza.brakelights.Other.AddVehicle
import com.valtaza.brakelights.R
import com.valtaza.brakelights.Utility.Networking.APIController
import com.valtaza.brakelights.Utility.Networking.APIUrl
import com.valtaza.brakelights.Utility.Networking.ServiceVolley

class MyVehicle : Fragment() {

    var recyclerView: RecyclerView? = null
    private lateinit var tvNoData: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.my_vehicle, container, false)

        recyclerView = view.findViewById(R.id.recycle_my_vehicle_list)
        recyclerView!!.layoutManager = LinearLayoutManager(context)
        // The adapter keeps no rows of its own, so until the first response arrives it shows
        // whatever myehiclelist already held.
        recyclerView!!.adapter = MyVehicleListAdapter(view.context, this)

        val btnAdd = view.findViewById<Button>(R.id.btnPlus)
        tvNoData = view.findViewById(R.id.txNoData)
        // The empty-state text stays hidden until a successful response contains zero vehicles.
        tvNoData.visibility = View.GONE

        btnAdd.setOnClickListener { v ->


            val intent = Intent(activity, AddVehicle::class.java)
            startActivity(intent)

        }

        return view
    }

    override fun onStart() {
        super.onStart()

        // Because this runs in onStart, coming back from AddVehicle reloads the list.
        APIMyVehicleList()
    }

    fun APIMyVehicleList() {
        // This reads the fragment's view, which onCreateView has already created by the time
        // onStart calls this method.
        val context = view?.context as Activity

        val si = ServiceVolley(context)
        val api = APIController(si)
        val dict = kotlin.collections.HashMap<String, Any>()

        dict["userid"] = kCurrentUser.id

        api.post(APIUrl.vehiclelist, dict) { response ->

            Log.e("HttpClient", "11:")

            // A null response is dropped, so the list and the empty-state text keep their previous
            // state.
            if (response != null) {
                // Only a Boolean true counts as success; any other status value falls through to
                // the message branch.
                if (response.get("status") == true) {

                    // A new MyVehicleList object is created for every successful load before the
                    // response array is parsed into it.
                    myehiclelist = MyVehicleList()
                    myehiclelist.update(response.getJSONArray("Vehicles"))

                    recyclerView!!.adapter!!.notifyDataSetChanged()

                    if (myehiclelist.list.size > 0)
                        tvNoData.visibility = View.GONE
                    else
                        tvNoData.visibility = View.VISIBLE
                } else {
                    val msg = response.get("message").toString()
                    // If the fragment has detached before the response arrives, context is null
                    // and no toast is shown.
                    this@MyVehicle.context?.let { Toast.makeText(it, msg, Toast.LENGTH_SHORT).show() }
                }
            }

        }
    }

}
