package com.valtaza.brakelights.Utility.Networking

import android.app.Application
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

/** The app's Application: it holds the one Volley queue that every request goes through. */
class BackendVolley : Application() {

    val requestQueue: RequestQueue by lazy { Volley.newRequestQueue(applicationContext) }

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    fun <T> addToRequestQueue(request: Request<T>) {
        requestQueue.add(request)
    }

    companion object {
        private var instance: BackendVolley? = null

        fun getInstance(): BackendVolley? = instance
    }
}
