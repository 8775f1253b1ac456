/*
 * Declares the two POST calls, plain or with bitmaps, that send text parameters to a path and
 * answer with a JSONObject.
 */
package com.valtaza.brakelights.Utility.Networking

import android.graphics.Bitmap
import org.json.JSONObject

interface ServiceInterface {
    fun post(path: String, params: HashMap<String, String>, completionHandler: (JSONObject) -> Unit)
    fun postWithImages(path: String, params: HashMap<String, String>, images: HashMap<String, Bitmap>, completionHandler: (JSONObject) -> Unit)
}
