/*
 * Holds description and place_id copied from one JSON object; getString throws JSONException if
 * either key is absent.
 */
package com.valtaza.brakelights.Model

import java.io.Serializable
import org.json.JSONObject

class AddressListData : Serializable {

    var description: String = ""
    var place_id: String = ""

    fun update(data: JSONObject) {

        description = data.getString("description")
        place_id = data.getString("place_id")

    }


}
