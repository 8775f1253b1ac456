/*
 * Sends POST requests through a shared Volley queue and hands the server's JSON reply to a
 * callback supplied by the caller. post builds a form-encoded StringRequest, and postWithImages
 * builds a VolleyMultipartRequest whose file parts are JPEG bytes taken from Bitmaps. Both methods
 * create a Loader for the activity and hide it in both the success listener and the error
 * listener. On failure they show a Toast with the error message. The callback runs only when the
 * body parses as a JSONObject; otherwise the parse error is printed and dropped.
 */
package com.valtaza.brakelights.Utility.Networking

import android.app.Activity
import android.graphics.Bitmap
import android.util.Log
import android.widget.Toast
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.valtaza.brakelights.Utility.Loader
import org.json.JSONException
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.util.HashMap

/**
 * isLoader decides only whether post shows the loading indicator; postWithImages ignores it.
 */
class ServiceVolley(private val activity: Activity, private val isLoader: Boolean = true) : ServiceInterface {

    val TAG = ServiceVolley::class.java.simpleName

    override
    fun post(path: String,
             params: HashMap<String, String>,
             completionHandler: (JSONObject) -> Unit) {

        Log.d(TAG, "URL: ${path}")
        Log.d(TAG, "Parameter: ${params}")


        //LOADER
        val loader = Loader(activity)
        // When isLoader is false the loader is never shown, but both listeners still call hide on
        // it.
        if (isLoader) { loader.show() }


        val responseListener = Response.Listener<String> { response ->

            loader.hide()

            //The BOM sometimes appears at the beginning of the string response.
            val respBomEliminado = response.replace("ï»¿","")


            Log.e("HttpClient", "Response----------: ${respBomEliminado}")


            try {

                // The parse uses the stripped text, and replace removes every occurrence of the
                // BOM text, not only a leading one.
                val jsonObj = JSONObject(respBomEliminado)

                // Reached only when the body is a JSON object; a JSON array or plain text goes to
                // the catch, and the caller is never called back.
                completionHandler(jsonObj)

            } catch (e: JSONException) {

                e.printStackTrace()
            }
        }

        val errorListener = Response.ErrorListener { error ->

            loader.hide()

            Log.e("HttpClient", "Error----------: " + error)
            Toast.makeText(activity, error.message, Toast.LENGTH_SHORT).show()
        }

        // This anonymous subclass supplies the form fields and content type, and Volley encodes
        // the map from getParams into the POST body.
        val stringRequest = object: StringRequest(Request.Method.POST, path, responseListener, errorListener) {

            override
            fun getParams(): Map<String, String> {
                return params
            }

            override
            fun getHeaders(): Map<String, String> {
                val headers = HashMap<String, String>()
                headers["content-type"] = "application/x-www-form-urlencoded; charset=utf-8"
                return headers
            }

            override
            fun getBodyContentType() = "application/x-www-form-urlencoded; charset=utf-8"
        }

        // If getInstance returns null, the safe call skips queueing, so neither listener ever
        // fires.
        val backend = BackendVolley.getInstance()
        backend?.addToRequestQueue(stringRequest)
    }

    override
    fun postWithImages(
        path: String,
        params: HashMap<String, String>,
        images: HashMap<String, Bitmap>,
        completionHandler: (JSONObject) -> Unit
    ) {

        Log.d(TAG, "URL: ${path}")
        Log.d(TAG, "Parameter: ${params}")


        //LOADER
        val loader = Loader(activity)
        // Unlike post, this always shows the loader.
        loader.show()


        val responseListener = Response.Listener<NetworkResponse> {

            loader.hide()

            try {

                // The raw response bytes are decoded as UTF-8 with no BOM stripping, unlike post.
                val respuesta = it.data.toString(Charsets.UTF_8)

                val jsonObj = JSONObject(respuesta)
                Log.e("HttpClient", "Responsed: " + jsonObj)

                completionHandler(jsonObj)

            } catch (e: JSONException) {

                e.printStackTrace()
            }
        }

        val errorListener = Response.ErrorListener { error ->

            loader.hide()

            Toast.makeText(activity, error.message, Toast.LENGTH_SHORT).show()
        }

        val multipartRequest = object : VolleyMultipartRequest(Request.Method.POST,
            path,
            responseListener,
            errorListener) {

            override
            fun getParams(): Map<String, String> {
                return params
            }

            override
            // The local params here shadows the form-field map, and the text fields still come
            // from getParams above.
            fun getByteData(): Map<String, VolleyMultipartRequest.DataPart> {

                //Create the map which is going to be sent to server.
                val params = HashMap<String, VolleyMultipartRequest.DataPart>()

                // Each entry becomes one file part keyed by its map key; for example, key avatar
                // yields part avatar with the filename avatar.jpg.
                for ((paramName, imagenNombre) in images) {

                    val byteArrayOS = ByteArrayOutputStream()
                    //compress the image being sent.
                    imagenNombre.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOS)

                    // A fresh stream per image keeps each part's JPEG bytes, at quality 80 on the
                    // 0–100 scale, separate from the others.
                    val bImage = byteArrayOS.toByteArray()

                    if (bImage != null) {
                        //Sets the name of the file.
                        val  name = "${paramName}.jpg"
                        params[paramName] = VolleyMultipartRequest.DataPart(name,
                            bImage,
                            "image/jpeg")
                    }
                }

                return params
            }
        }

        val backend = BackendVolley.getInstance()
        backend?.addToRequestQueue(multipartRequest)
    }
}
