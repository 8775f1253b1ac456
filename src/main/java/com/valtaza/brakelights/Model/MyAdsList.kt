/*
 * Keeps a global myadslist; update parses each JSON object into MyAdsDetail and appends it without
 * clearing earlier entries.
 */
package com.valtaza.brakelights.Model

import org.json.JSONArray

var myadslist = MyAdsList()

class MyAdsList {


    var list = arrayOf<MyAdsDetail>()
    fun update(data: JSONArray) {

        for (i in 0 until data.length()) {
            val d1 = data.getJSONObject(i)
            val obj = MyAdsDetail()
            obj.update(d1)
            list += obj
        }

    }


}
