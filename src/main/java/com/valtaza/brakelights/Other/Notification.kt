/*
 * Shows the current user's notifications in a list that is reloaded from the server each time the
 * screen starts. onCreate builds the views with an empty adapter, and onStart calls
 * APIMyNotificationList. That method's response callback replaces notificationlist and swaps in a
 * new NotificationListAdapter built from it. The "no data" label stays hidden until a successful
 * response returns an empty list, and a failed status shows the server's message as a toast.
 */
package com.valtaza.brakelights.Other

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.valtaza.brakelights.R
import com.valtaza.brakelights.Model.NotificationList
import com.valtaza.brakelights.Model.kCurrentUser
import com.valtaza.brakelights.Utility.Networking.APIController
import com.valtaza.brakelights.Utility.Networking.APIUrl
import com.valtaza.brakelights.Utility.Networking.ServiceVolley

class Notification : AppCompatActivity() {
    /**
     * Replaced by a fresh NotificationList on every successful fetch rather than cleared.
     */
    var notificationlist = NotificationList()
    var recyclerView : RecyclerView?=null
    private lateinit var tvNoData :TextView

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification)

        recyclerView = findViewById(R.id.recycleViewNL)
        recyclerView!!.layoutManager = LinearLayoutManager(this)
        // An adapter over the still-empty list is installed so the RecyclerView has one before the
        // first response arrives.
        recyclerView!!.adapter = NotificationListAdapter(notificationlist.list, this)

        tvNoData = findViewById(R.id.txNoDataNL)
        tvNoData.visibility = View.GONE


        findViewById<Button>(R.id.btnBackNL).setOnClickListener {
            onBackPressed()
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so returning to this screen fetches the list again.
        APIMyNotificationList()
    }

    fun APIMyNotificationList(){
        val serviceVolley = ServiceVolley(this)
        val apiController = APIController(serviceVolley)
        val param = HashMap<String, Any>()
        param["userid"] = kCurrentUser.id
        apiController.post(APIUrl.notificationlist, param){
            // A null response is ignored and the user sees no message.
            if(it!=null){
                // Only a Boolean true matches here, and any other status value goes to the toast
                // branch.
                if(it["status"] == true){
                    notificationlist = NotificationList()
                    val array = it.getJSONArray("Notifications")
                    notificationlist.update(array)
                    recyclerView!!.adapter = NotificationListAdapter(notificationlist.list, this)
                    recyclerView!!.adapter!!.notifyDataSetChanged()

                    if (notificationlist.list.size>0){
                        tvNoData.visibility = View.GONE
                    }else{
                        tvNoData.visibility = View.VISIBLE
                    }
                }else{
                    val message = it["message"].toString()
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

}
