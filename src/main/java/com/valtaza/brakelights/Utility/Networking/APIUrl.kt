package com.valtaza.brakelights.Utility.Networking

/** The Places web service key; the system property brakelights.googlekey sets it. */
val googlekey: String get() = System.getProperty("brakelights.googlekey", "")

/** The Places web service's base address, ending in "/"; the system property brakelights.places sets it. */
val placesUrl: String get() = System.getProperty("brakelights.places", "https://maps.googleapis.com/maps/api/")

/** The API server's addresses, under a base that the system property brakelights.api sets. */
object APIUrl {
    val baseUrl: String get() = System.getProperty("brakelights.api", "http://127.0.0.1:8080/")

    val login get() = baseUrl + "login"
    val register get() = baseUrl + "register"
    val forgot get() = baseUrl + "forgot"
    val changepassword get() = baseUrl + "changepassword"
    val editprofile get() = baseUrl + "editprofile"
    val checksubscribe get() = baseUrl + "checksubscribe"
    val subscribe get() = baseUrl + "subscribe"
    val createvehicle get() = baseUrl + "createvehicle"
    val vehiclelist get() = baseUrl + "vehiclelist"
    val deletevehicle get() = baseUrl + "deletevehicle"
    val createalert get() = baseUrl + "createalert"
    val alertlist get() = baseUrl + "alertlist"
    val deletealert get() = baseUrl + "deletealert"
    val createad get() = baseUrl + "createad"
    val adlist get() = baseUrl + "adlist"
    val deletead get() = baseUrl + "deletead"
    val addetail get() = baseUrl + "addetail"
    val searchmechanic get() = baseUrl + "searchmechanic"
    val notificationlist get() = baseUrl + "notificationlist"
}
