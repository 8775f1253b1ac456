package com.valtaza.brakelights.Model

import org.json.JSONArray
import org.json.JSONObject

class NotificationList {


    var list : Array<NotificationListData> = arrayOf()


    /**
     * Every element must be a JSON object; results are appended to any existing entries.
     */
    fun update(prediction:JSONArray){


        (0 until prediction.length()).forEach {

            val pred:JSONObject = prediction.getJSONObject(it)

            val data = NotificationListData()
            data.update(pred)



            this.list += data

        }
    }
}
