/*
 * Holds one notification read from a JSON object: id, message, date, name, latitude, longitude and
 * phone number, all kept as strings.
 */
package com.valtaza.brakelights.Model

import java.io.Serializable

import org.json.JSONObject

class NotificationListData : Serializable {


    var notification_id: String = ""
    var message: String = ""
    var date: String = ""
    var name: String = ""
    var latitude: String = ""
    var longitude: String = ""
    var phone_number:String = ""





    /**
     * Values come straight from getString without manageNull, unlike the other models. A missing
     * key throws JSONException, leaving the fields set before it already changed.
     */
    fun update(data:JSONObject){

        this.notification_id = data.getString("notification_id")
        this.message = data.getString("message")
        this.date = data.getString("date")
        this.name = data.getString("name")
        this.latitude = data.getString("latitude")
        this.longitude = data.getString("longitude")
        this.phone_number = data.getString("phone_number")

    }
}
