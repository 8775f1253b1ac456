// A small stand-in for Google's Places web service (autocomplete and details only), answering from
// the small list of places in stubs/places.tsv (id, description, lat, lng; tab-separated).
@file:JvmName("PlacesServerMain")

package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class Place(val id: String, val description: String, val lat: Double, val lng: Double)

class PlacesServer(port: Int = 0, file: String = System.getProperty("stubs.places") ?: "stubs/places.tsv") : AutoCloseable {
    val places: List<Place> = File(file).readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
        .map { line -> line.split('\t').let { Place(it[0], it[1], it[2].toDouble(), it[3].toDouble()) } }
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val pool = Executors.newFixedThreadPool(2)
    val url: String

    init {
        server.executor = pool
        server.createContext("/") { ex ->
            val p = HashMap<String, String>()
            parseForm(ex.requestURI.rawQuery, p)
            parseForm(String(ex.requestBody.readBytes(), Charsets.UTF_8), p)
            val path = ex.requestURI.path.trimEnd('/')
            when {
                // The key parameter is ignored here, while Google's Places service rejects
                // requests that lack a valid key with REQUEST_DENIED.
                path.endsWith("/place/autocomplete/json") -> ex.sendJson(200, autocomplete(p["input"]?.trim() ?: ""))
                path.endsWith("/place/details/json") -> ex.sendJson(200, details(p["reference"] ?: p["place_id"] ?: ""))
                else -> ex.sendJson(404, JSONObject().put("status", "INVALID_REQUEST").put("message", "Unknown path: $path"))
            }
        }
        server.start()
        url = "http://127.0.0.1:${server.address.port}/"
    }

    override fun close() { server.stop(0); pool.shutdownNow() }

    private fun autocomplete(input: String): JSONObject {
        // Google's service puts such text under error_message, not message.
        if (input.isEmpty()) return JSONObject().put("status", "INVALID_REQUEST").put("message", "Type a place to search")
        val found = places.filter { it.description.contains(input, ignoreCase = true) }
        if (found.isEmpty()) return JSONObject().put("status", "ZERO_RESULTS").put("predictions", JSONArray())
            .put("message", "No place matches \"$input\"")
        return JSONObject().put("status", "OK").put("predictions",
            JSONArray(found.map { JSONObject().put("description", it.description).put("place_id", it.id) }))
    }

    private fun details(id: String): JSONObject {
        val place = places.firstOrNull { it.id == id }
            ?: return JSONObject().put("status", "NOT_FOUND").put("message", "No place with id \"$id\"")
        // Only geometry.location is returned here, while Google's details result also carries
        // fields such as name and formatted_address.
        return JSONObject().put("status", "OK").put("result", JSONObject().put("geometry",
            JSONObject().put("location", JSONObject().put("lat", place.lat).put("lng", place.lng))))
    }
}

fun main(args: Array<String>) {
    val server = PlacesServer(args.getOrNull(0)?.toInt() ?: 8081)
    println(server.url)
}
