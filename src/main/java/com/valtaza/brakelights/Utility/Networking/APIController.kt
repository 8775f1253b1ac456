package com.valtaza.brakelights.Utility.Networking

import android.graphics.Bitmap
import org.json.JSONObject

/**
 * Hands each call on to the service. Every value is sent as its string form, so the screens may
 * pass maps of String or Any.
 */
class APIController(private val service: ServiceInterface) {

    fun post(path: String, params: Map<String, Any?>, completionHandler: (response: JSONObject?) -> Unit) {
        service.post(path, asText(params), completionHandler)
    }

    fun postWithImages(path: String, params: Map<String, Any?>, images: Map<String, Bitmap>, completionHandler: (response: JSONObject?) -> Unit) {
        service.postWithImages(path, asText(params), HashMap(images), completionHandler)
    }

    private fun asText(params: Map<String, Any?>) = HashMap(params.mapValues { it.value.toString() })
}
