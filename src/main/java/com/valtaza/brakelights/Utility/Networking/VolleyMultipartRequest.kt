/*
 * Writes a multipart/form-data body by hand for Volley and passes the raw NetworkResponse to the
 * listener without parsing it. getBody emits each text parameter first, then each DataPart from
 * getByteData, which subclasses override to add files.
 */
package com.valtaza.brakelights.Utility.Networking

import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import java.io.ByteArrayOutputStream

/** Sends getParams() as text parts and getByteData() as file parts of one multipart/form-data body. */
open class VolleyMultipartRequest(
    method: Int,
    url: String,
    private val listener: Response.Listener<NetworkResponse>,
    errorListener: Response.ErrorListener
) : Request<NetworkResponse>(method, url, errorListener) {

    /**
     * The same boundary appears in both the content-type header and the body, so the two always
     * agree.
     */
    private val boundary = "volley-" + System.currentTimeMillis()

    open fun getByteData(): Map<String, DataPart>? = null

    override fun getBodyContentType() = "multipart/form-data; boundary=$boundary"

    override fun getBody(): ByteArray {
        val body = ByteArrayOutputStream()
        fun write(text: String) = body.write(text.toByteArray(Charsets.UTF_8))
        // When getParams() returns null, no text parts are written.
        params?.forEach { (name, value) ->
            write("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n$value\r\n")
        }
        getByteData()?.forEach { (name, part) ->
            write("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"; filename=\"${part.fileName}\"\r\n")
            write("Content-Type: ${part.type}\r\n\r\n")
            body.write(part.content)
            write("\r\n")
        }
        // The closing delimiter is written even when there are no parts.
        write("--$boundary--\r\n")
        return body.toByteArray()
    }

    /**
     * The bytes stay raw; only the cache headers are read here.
     */
    override fun parseNetworkResponse(response: NetworkResponse): Response<NetworkResponse> =
        Response.success(response, HttpHeaderParser.parseCacheHeaders(response))

    override fun deliverResponse(response: NetworkResponse) = listener.onResponse(response)

    class DataPart(val fileName: String, val content: ByteArray, val type: String)
}
