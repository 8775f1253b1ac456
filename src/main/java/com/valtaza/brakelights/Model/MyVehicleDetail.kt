/*
 * Holds one vehicle record read from a JSON object: eight string fields plus an array of ImageList
 * entries built from the object's "Images" array. update passes each string through manageNull and
 * then appends one ImageList per array element, in array order.
 */
package com.valtaza.brakelights.Model

import com.valtaza.brakelights.Utility.manageNull

import java.io.Serializable

import org.json.JSONObject

class MyVehicleDetail : Serializable {

    var id: String = ""
    var model: String = ""
    var make: String = ""
    var year: String = ""
    var color: String = ""
    var plate_number: String = ""
    var state: String = ""
    var alert_id: String = ""

    var imagesList: Array<ImageList> = arrayOf()


    /**
     * org.json's getString and getJSONArray throw JSONException when a key is missing, so a
     * failure partway through leaves the fields assigned before it already changed.
     */
    fun update(data: JSONObject) {

        this.id = manageNull(data.getString("id"))
        this.model = manageNull(data.getString("model"))
        this.make = manageNull(data.getString("make"))
        this.year = manageNull(data.getString("year"))
        this.color = manageNull(data.getString("color"))
        this.plate_number = manageNull(data.getString("plate_number"))
        this.state = manageNull(data.getString("state"))
        this.alert_id = manageNull(data.getString("alert_id"))

        val array = data.getJSONArray("Images")

        (0 until array.length()).forEach {

            val item = array.getJSONObject(it)

            val image = ImageList()
            image.update(item)

            // += makes a new array with the image added, so images from earlier update calls stay:
            // two calls on a three-image object leave six entries.
            this.imagesList += image
        }
    }
}
