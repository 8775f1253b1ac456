// A small working stand-in for the app's API server (not the real one), for tests and local runs.
// Every call is POST /<name> with a form or multipart body; every answer is one JSON object with
// "status" (boolean) and "message". All state lives in memory in the server instance.
@file:JvmName("ApiServerMain")

package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/** One stored record: a user, vehicle, ad or notification. */
class Rec(val id: String, val owner: String, val f: MutableMap<String, String>, val images: List<String> = listOf()) {
    operator fun get(k: String) = f[k] ?: ""
}

class ApiServer(port: Int = 0) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val pool = Executors.newFixedThreadPool(4)
    val url: String

    private val lock = Any()
    private var lastId = 0
    private val users = LinkedHashMap<String, Rec>()
    private val vehicles = LinkedHashMap<String, Rec>()
    private val ads = LinkedHashMap<String, Rec>()
    private val notifications = ArrayList<Rec>()
    private val images = HashMap<String, ByteArray>()

    init {
        server.executor = pool
        server.createContext("/") { ex ->
            try { handle(ex) } catch (e: Exception) {
                ex.sendJson(500, JSONObject().put("status", false).put("message", "Server error: $e"))
            }
        }
        server.start()
        url = "http://127.0.0.1:${server.address.port}/"
    }

    override fun close() { server.stop(0); pool.shutdownNow() }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        if (ex.requestMethod == "GET" && path.startsWith("/images/")) {
            val bytes = synchronized(lock) { images[path.removePrefix("/images/").removeSuffix(".jpg")] }
            return if (bytes == null) ex.sendJson(404, fail("Image not found"))
            else ex.send(200, "image/jpeg", bytes)
        }
        val name = path.trim('/')
        if (name !in CALLS) return ex.sendJson(404, fail("Unknown call: $path"))
        val p = HashMap<String, String>()
        val files = HashMap<String, ByteArray>()
        parseForm(ex.requestURI.rawQuery, p)
        val body = ex.requestBody.readBytes()
        val ct = ex.requestHeaders.getFirst("Content-Type") ?: ""
        val boundary = Regex("boundary=(?:\"([^\"]+)\"|([^;\\s]+))").find(ct)?.groupValues?.let { it[1] + it[2] }
        if (ct.startsWith("multipart/form-data", true) && boundary != null) parseMultipart(body, boundary, p, files)
        else parseForm(String(body, Charsets.UTF_8), p)
        ex.sendJson(200, synchronized(lock) { call(name, p, files) })
    }

    private fun newId() = (++lastId).toString()
    private fun ok(msg: String) = JSONObject().put("status", true).put("message", msg)
    private fun fail(msg: String) = JSONObject().put("status", false).put("message", msg)
    private fun byEmail(email: String) = users.values.firstOrNull { it["email"].equals(email.trim(), true) }
    private fun imageUrl(id: String) = "${url}images/$id.jpg"

    private fun userJson(u: Rec, msg: String, withSubscribe: Boolean = false) = ok(msg).put("User",
        JSONObject().put("id", u.id).apply {
            (listOf("name", "email", "phone_number", "image") + if (withSubscribe) listOf("is_subscribe") else listOf())
                .forEach { put(it, u[it]) }
        })

    private fun recJson(r: Rec, keys: List<String>) = JSONObject().put("id", r.id).apply {
        keys.forEach { put(it, r[it]) }
        put("Images", JSONArray(r.images.map { JSONObject().put("id", it).put("image", imageUrl(it)) }))
    }

    /** Stores the uploaded parts image[0], image[1], ... in order and returns their ids. */
    private fun storeImages(files: Map<String, ByteArray>) =
        files.filterKeys { it.startsWith("image") }.toSortedMap().values.filter { it.isNotEmpty() }
            .map { bytes -> newId().also { images[it] = bytes } }

    private fun notify(owner: String, message: String, from: Rec, lat: String, lng: String) {
        notifications += Rec(newId(), owner, mutableMapOf("message" to message,
            "date" to (System.currentTimeMillis() / 1000).toString(), "name" to from["name"],
            "latitude" to lat, "longitude" to lng, "phone_number" to from["phone_number"]))
    }

    private fun call(name: String, p: Map<String, String>, files: Map<String, ByteArray>): JSONObject {
        fun f(k: String) = p[k]?.trim() ?: ""
        fun fields(keys: List<String>) = keys.associateWith { f(it) }.toMutableMap()
        fun missing(vararg keys: String) = keys.firstOrNull { f(it).isEmpty() }?.let { fail("Missing field: $it") }
        when (name) {
            "register" -> {
                missing("name", "email", "phone_number", "password")?.let { return it }
                if (byEmail(f("email")) != null) return fail("Email already registered")
                val u = Rec(newId(), "", fields(listOf("name", "email", "phone_number")))
                u.f += mapOf("password" to p["password"]!!, "image" to "", "is_subscribe" to "0")
                users[u.id] = u
                return userJson(u, "Registered")
            }
            "login" -> {
                val u = byEmail(f("email"))?.takeIf { it["password"] == p["password"] }
                    ?: return fail("Invalid email or password")
                return userJson(u, "Logged in")
            }
            "forgot" -> return if (f("email").isNotEmpty() && byEmail(f("email")) != null)
                ok("Password reset instructions were sent to ${f("email")}") else fail("No account with this email")
        }
        val uid = f("userid")
        if (name == "adlist" && uid.isEmpty()) return adPage(ads.values.reversed(), f("page"))
        val u = users[uid] ?: return fail("User not found")
        val mine = vehicles.values.filter { it.owner == u.id }
        when (name) {
            "changepassword" -> {
                if (u["password"] != (p["old_password"] ?: "")) return fail("Old password is incorrect")
                if ((p["new_password"] ?: "").isEmpty()) return fail("Missing field: new_password")
                u.f["password"] = p["new_password"]!!
                return ok("Password changed")
            }
            "editprofile" -> {
                if (f("email").isNotEmpty() && byEmail(f("email")).let { it != null && it !== u })
                    return fail("Email already registered")
                listOf("name", "email", "phone_number").filter { f(it).isNotEmpty() }.forEach { u.f[it] = f(it) }
                files["image"]?.takeIf { it.isNotEmpty() }?.let { bytes ->
                    u.f["image"] = imageUrl(newId().also { images[it] = bytes })
                }
                return userJson(u, "Profile updated")
            }
            "checksubscribe" -> return userJson(u, if (u["is_subscribe"] == "1") "Subscribed" else "Not subscribed", true)
            "subscribe" -> { u.f["is_subscribe"] = "1"; return ok("Subscribed") }
            "createvehicle" -> {
                missing("plate_number", "state")?.let { return it }
                val v = Rec(newId(), u.id, fields(VEHICLE + "country"), storeImages(files))
                v.f["alert_id"] = ""
                vehicles[v.id] = v
                return ok("Vehicle added")
            }
            "vehiclelist" -> return ok("${mine.size} vehicle(s)").put("Vehicles", JSONArray(mine.map { recJson(it, VEHICLE) }))
            "deletevehicle" -> {
                val v = mine.firstOrNull { it.id == f("vehicle_id") } ?: return fail("Vehicle not found")
                vehicles.remove(v.id); v.images.forEach { images.remove(it) }
                return ok("Vehicle deleted")
            }
            "createalert" -> {
                missing("plate_number", "state")?.let { return it }
                vehicles.values.filter { it["plate_number"].equals(f("plate_number"), true) && it["state"].equals(f("state"), true) }
                    .forEach { v ->
                        v.f["alert_id"] = newId()
                        notify(v.owner, "A driver reported faulty brake lights on your vehicle with plate number ${v["plate_number"]}.", u, "", "")
                    }
                return ok("Alert created")
            }
            "alertlist" -> mine.filter { it["alert_id"].isNotEmpty() }.let { list ->
                return ok("${list.size} alert(s)").put("Alerts", JSONArray(list.map { recJson(it, VEHICLE) }))
            }
            "deletealert" -> {
                val v = mine.firstOrNull { f("alert_id").isNotEmpty() && it["alert_id"] == f("alert_id") }
                    ?: return fail("Alert not found")
                v.f["alert_id"] = ""
                return ok("Alert deleted")
            }
            "createad" -> {
                missing("name")?.let { return it }
                val a = Rec(newId(), u.id, fields(AD), storeImages(files))
                ads[a.id] = a
                return ok("Ad created")
            }
            "adlist" -> return adPage(ads.values.filter { it.owner == u.id }.reversed(), f("page"))
            "deletead" -> {
                val a = ads[f("ad_id")]?.takeIf { it.owner == u.id } ?: return fail("Ad not found")
                ads.remove(a.id); a.images.forEach { images.remove(it) }
                return ok("Ad deleted")
            }
            "addetail" -> {
                val a = ads[f("ad_id")] ?: return fail("Ad not found")
                notify(a.owner, "${u["name"]} looked at your ad \"${a["name"]}\".", u, f("latitude"), f("longitude"))
                return ok("The ad's owner was told")
            }
            "searchmechanic" -> {
                val lat = f("latitude").toDoubleOrNull()
                val lng = f("longitude").toDoubleOrNull()
                val sorted = ads.values.reversed().sortedBy { a ->
                    val alat = a["latitude"].toDoubleOrNull()
                    val alng = a["longitude"].toDoubleOrNull()
                    if (lat == null || lng == null || alat == null || alng == null) Double.MAX_VALUE
                    else haversineKm(lat, lng, alat, alng)
                }
                return ok("${sorted.size} mechanic(s)").put("Mechanics", JSONArray(sorted.map { recJson(it, AD) }))
            }
            "notificationlist" -> notifications.filter { it.owner == u.id }.reversed().let { list ->
                return ok("${list.size} notification(s)").put("Notifications", JSONArray(list.map { n ->
                    JSONObject().put("notification_id", n.id).apply { NOTE.forEach { put(it, n[it]) } }
                }))
            }
        }
        return fail("Unknown call: $name")
    }

    private fun adPage(list: List<Rec>, page: String): JSONObject {
        val from = (page.toIntOrNull() ?: 0).coerceAtLeast(0) * PAGE
        val slice = list.drop(from).take(PAGE)
        return ok("${slice.size} ad(s)").put("Ads", JSONArray(slice.map { recJson(it, AD) }))
            .put("last", (from + PAGE >= list.size).toString())
    }

    companion object {
        const val PAGE = 5
        val CALLS = setOf("login", "register", "forgot", "changepassword", "editprofile", "checksubscribe",
            "subscribe", "createvehicle", "vehiclelist", "deletevehicle", "createalert", "alertlist", "deletealert",
            "createad", "adlist", "deletead", "addetail", "searchmechanic", "notificationlist")
        val VEHICLE = listOf("model", "make", "year", "color", "plate_number", "state", "alert_id")
        val AD = listOf("name", "email", "description", "address", "services", "working_hours", "contact",
            "latitude", "longitude")
        val NOTE = listOf("message", "date", "name", "latitude", "longitude", "phone_number")
    }
}

fun haversineKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    fun rad(d: Double) = Math.toRadians(d)
    val h = sin(rad(lat2 - lat1) / 2).pow(2) + cos(rad(lat1)) * cos(rad(lat2)) * sin(rad(lng2 - lng1) / 2).pow(2)
    return 2 * 6371.0 * asin(sqrt(h))
}

/** Adds the pairs of an application/x-www-form-urlencoded string (a trailing '&' is fine). */
internal fun parseForm(s: String?, into: MutableMap<String, String>) {
    s?.split('&')?.filter { it.isNotEmpty() }?.forEach { kv ->
        val i = kv.indexOf('=')
        fun dec(x: String) = URLDecoder.decode(x, "UTF-8")
        if (i < 0) into[dec(kv)] = "" else into[dec(kv.substring(0, i))] = dec(kv.substring(i + 1))
    }
}

private fun ByteArray.indexOf(needle: ByteArray, from: Int): Int {
    outer@ for (i in from..size - needle.size) {
        for (j in needle.indices) if (this[i + j] != needle[j]) continue@outer
        return i
    }
    return -1
}

/** Splits a multipart/form-data body (RFC 7578) on bytes: text parts go to fields, parts with a filename to files. */
internal fun parseMultipart(body: ByteArray, boundary: String, fields: MutableMap<String, String>, files: MutableMap<String, ByteArray>) {
    val data = "\r\n".toByteArray() + body
    val delim = "\r\n--$boundary".toByteArray(Charsets.ISO_8859_1)
    val blank = "\r\n\r\n".toByteArray()
    var pos = data.indexOf(delim, 0)
    while (pos >= 0) {
        val start = pos + delim.size
        if (start + 1 < data.size && data[start] == '-'.code.toByte() && data[start + 1] == '-'.code.toByte()) break
        val headEnd = data.indexOf(blank, start).takeIf { it >= 0 } ?: break
        val next = data.indexOf(delim, headEnd + 4).takeIf { it >= 0 } ?: break
        val head = String(data, start, headEnd - start, Charsets.UTF_8)
        val content = data.copyOfRange(headEnd + 4, next)
        val name = Regex("(?i)\\bname=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
        if (name != null) {
            if (Regex("(?i)filename=").containsMatchIn(head)) files[name] = content
            else fields[name] = String(content, Charsets.UTF_8)
        }
        pos = next
    }
}

internal fun HttpExchange.send(code: Int, type: String, bytes: ByteArray) {
    responseHeaders.set("Content-Type", type)
    sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    responseBody.use { it.write(bytes) }
}

internal fun HttpExchange.sendJson(code: Int, json: JSONObject) =
    send(code, "application/json; charset=utf-8", json.toString().toByteArray(Charsets.UTF_8))

fun main(args: Array<String>) {
    val server = ApiServer(args.getOrNull(0)?.toInt() ?: 8080)
    println(server.url)
}
