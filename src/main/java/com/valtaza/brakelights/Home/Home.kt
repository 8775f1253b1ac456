/*
 * Shows the current user's alerts in a list fetched from the server, with buttons that open the
 * Search and Notification screens. onCreateView builds the view and attaches an AlertListAdapter
 * that is given this fragment. onStart then requests the alerts each time the fragment becomes
 * visible, so the list refreshes after the user returns from either screen. A successful response
 * replaces the model-level alertlist and notifies the adapter. APIDeleteAds posts an alert id and,
 * on success, reloads through the same APIAlertList path.
 */
package com.valtaza.brakelights.Home

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valtaza.brakelights.R
import com.valtaza.brakelights.Model.MyVehicleList
import com.valtaza.brakelights.Model.alertlist
import com.valtaza.brakelights.Model.kCurrentUser
import com.valtaza.brakelights.Other.Search
import com.valtaza.brakelights.Utility.Networking.APIController
import com.valtaza.brakelights.Utility.Networking.APIUrl
import com.valtaza.brakelights.Utility.Networking.ServiceInterface
import com.valtaza.brakelights.Utility.Networking.ServiceVolley

class Home : Fragment() {
    var recyclerView: RecyclerView? = null
    /**
     * Empty-state label, shown only when a successful response contains no alerts.
     */
    private lateinit var tvNoData: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.home, container, false)
        recyclerView = view.findViewById(R.id.recycleViewAlertList)
        val layoutManager = LinearLayoutManager(context)
        recyclerView!!.layoutManager = layoutManager

        recyclerView!!.adapter = AlertListAdapter(view.context, this)

        val btn_plus = view.findViewById<Button>(R.id.btnPlus)
        tvNoData = view.findViewById(R.id.txNoDataCA)
        // Hidden at first so the empty message does not appear before the first response arrives.
        tvNoData.visibility = View.GONE

        view.findViewById<Button>(R.id.btnSearch).setOnClickListener {
            val i = Intent(activity, Search::class.java)
            startActivity(i)
        }
        view.findViewById<Button>(R.id.btnNotification).setOnClickListener {
            val i = Intent(activity, com.valtaza.brakelights.Other.Notification::class.java)
            startActivity(i)
        }
        return view
    }

    override fun onStart() {
        super.onStart()
        APIAlertList()
    }

    /**
     * Posts the user id, and on success rebuilds alertlist from the "Alerts" array. It then shows
     * or hides the empty label by the list size; on failure it toasts the server's message. A null
     * response is silently ignored.
     */
    fun APIAlertList() {
        // Once the view is gone (the user left this tab) there is no list to reload.
        val activity = view?.context as? Activity ?: return
        val si: ServiceInterface = ServiceVolley(activity)
        val apiController = APIController(si)
        val inputs: MutableMap<String, Any> = HashMap()
        inputs["userid"] = kCurrentUser.id
        apiController.post(APIUrl.alertlist, inputs) { response ->
            if (response == null) return@post
            // Only a Boolean true counts as success; a string "true" or the number 1 falls to the
            // error branch.
            if (response.get("status") == true) {
                // A new MyVehicleList is created on every load instead of reusing the previous
                // one.
                alertlist = MyVehicleList()
                val array = response.getJSONArray("Alerts")
                alertlist.update(array)
                recyclerView!!.adapter!!.notifyDataSetChanged()
                if (alertlist.list.size > 0) {
                    tvNoData.visibility = View.GONE
                } else {
                    tvNoData.visibility = View.VISIBLE
                }
            } else {
                val msg = response.get("message").toString()
                // The callback may run after the fragment is detached, so the toast is skipped
                // when there is no context.
                context?.let { Toast.makeText(it, msg, Toast.LENGTH_SHORT).show() }
            }
        }
    }

    fun APIDeleteAds(alert_id: String) {
        // requireActivity throws if the fragment is not attached when a delete is requested.
        val activity = requireActivity()
        val si: ServiceInterface = ServiceVolley(activity)
        val apiController = APIController(si)
        val inputs: MutableMap<String, Any> = HashMap()
        inputs["userid"] = kCurrentUser.id
        inputs["alert_id"] = alert_id
        apiController.post(APIUrl.deletealert, inputs) { response ->
            if (response == null) return@post
            if (response.get("status") == true) {
                // After a delete the whole list is fetched again rather than removing the row
                // locally.
                APIAlertList()
            } else {
                val msg = response.get("message").toString()
                context?.let { Toast.makeText(it, msg, Toast.LENGTH_SHORT).show() }
            }
        }
    }
}
