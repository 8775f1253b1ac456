/*
 * Turns a JSON array of notification objects into NotificationListData entries, appending each to
 * list in array order.
 */
package com.valtaza.brakelights.Model

import org.json.JSONArray
import org.json.JSONObject

class NotificationList {


    var list : Array<NotificationListData> = arrayOf()


    fun update(notifications:JSONArray){


        (0 until notifications.length()).forEach {

            val item:JSONObject = notifications.getJSONObject(it)

            val data = NotificationListData()
            data.update(item)



            // Entries from earlier calls are kept, because update only adds.
            this.list += data

        }
    }
}
