/*
 * Turns a JSON array of vehicle objects into MyVehicleDetail entries, and keeps two process-wide
 * lists, vehicles and alerts, which User.logout replaces with empty ones.
 */
package com.valtaza.brakelights.Model

import android.util.Log

import org.json.JSONArray

var myehiclelist: MyVehicleList = MyVehicleList()
var alertlist: MyVehicleList = MyVehicleList()

class MyVehicleList {

    var list: Array<MyVehicleDetail> = arrayOf()

    fun update(data: JSONArray) {


        (0 until data.length()).forEach {

            val item = data.getJSONObject(it)

            val detail = MyVehicleDetail()

            detail.update(item)

            // Appends rather than replaces, so updating twice with one array doubles the list.
            this.list += detail

            Log.e("HttpClient",detail.model)
        }

    }


}
