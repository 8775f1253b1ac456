/*
 * Holds the image and id strings of one JSON object, each passed through manageNull; MyAdsDetail
 * fills its imagesList with these.
 */
package com.valtaza.brakelights.Model

import com.valtaza.brakelights.Utility.manageNull
import java.io.Serializable
import org.json.JSONObject

class ImageList : Serializable {

    var image: String = ""
    var id: String = ""

    fun update(data: JSONObject) {

        image = data.getString("image").manageNull()
        id = data.getString("id").manageNull()

    }
}
