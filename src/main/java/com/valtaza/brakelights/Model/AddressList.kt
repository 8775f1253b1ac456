/*
 * Parses each JSON object of the array into an AddressListData and appends it, so repeated updates
 * keep earlier entries.
 */
package com.valtaza.brakelights.Model

import org.json.JSONArray

class AddressList {

    var list = arrayOf<AddressListData>()

    fun update(prediction: JSONArray) {

        for (i in 0 until prediction.length()) {
            val data = prediction.getJSONObject(i)

            val obj = AddressListData()
            obj.update(data)
            list += obj
        }
    }
}
