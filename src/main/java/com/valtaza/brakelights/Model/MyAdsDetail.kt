/*
 * Holds one ad record parsed from a JSON object. Ten string fields are read with getString and
 * passed through manageNull. The "Images" array then becomes ImageList entries. Being
 * Serializable, the record can be placed in Intent extras.
 */
package com.valtaza.brakelights.Model

import com.valtaza.brakelights.Utility.manageNull
import java.io.Serializable
import org.json.JSONObject

class MyAdsDetail : Serializable {
    var id: String = ""
    var name: String = ""
    var email: String = ""
    var description: String = ""
    var address: String = ""
    var services: String = ""
    var working_hours: String = ""
    var contact: String = ""
    var latitude: String = ""
    var longitude: String = ""

    var imagesList = arrayOf<ImageList>()

    fun update(data: JSONObject) {

        id = data.getString("id").manageNull()
        name = data.getString("name").manageNull()
        email = data.getString("email").manageNull()
        description = data.getString("description").manageNull()
        address = data.getString("address").manageNull()
        services = data.getString("services").manageNull()
        working_hours = data.getString("working_hours").manageNull()
        contact = data.getString("contact").manageNull()
        latitude = data.getString("latitude").manageNull()
        longitude = data.getString("longitude").manageNull()


        // "Images" is required: getJSONArray throws if it is missing or not an array. In that case
        // the string fields above have already been overwritten.
        val imagesarray = data.getJSONArray("Images")


        for (j in 0 until imagesarray.length()) {
            val subdata = imagesarray.getJSONObject(j)

            val obj = ImageList()
            obj.update(subdata)
            // Images are appended, so calling update twice on one object lists every image twice;
            // each += allocates a copy one element longer.
            imagesList += obj

        }

    }
}
