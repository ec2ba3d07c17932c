// Stand-in for the product's API server (https://api.app.example) on 127.0.0.1, for the device keys and places given.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress

class ApiServer(keys: Collection<String>, private val places: List<JSONObject>) {
    val keys = keys.toMutableSet()
    val nearbyEnabled = mutableMapOf<String, Boolean>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { createContext("/") { it.use(::answer) }; start() }
    val url = "http://127.0.0.1:${server.address.port}"

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val key = exchange.requestHeaders.getFirst("X-Device-Key")
        val body = JSONObject(exchange.requestBody.reader().readText().ifBlank { "{}" })
        val (code, reply) = if (key !in keys) 401 to null else when ("${exchange.requestMethod} ${exchange.requestURI.path}") {
            "GET /v1/device/geofences" -> 200 to JSONObject().put("items", JSONArray(places.map { JSONObject(it, arrayOf("id", "lat", "lng", "radiusM")) }))
            "POST /v1/device/arrive" -> places.find { it["id"] == body.optString("geofenceId") }
                ?.let { 200 to JSONObject().put("greeting", it["greeting"]) } ?: (404 to null)
            "PATCH /v1/device" -> 204 to nearbyEnabled.put(key!!, body.getBoolean("nearbyEnabled")).let { null }
            "DELETE /v1/device" -> 204 to keys.remove(key).let { null }
            else -> 404 to null
        }
        val bytes = reply?.toString()?.toByteArray()
        exchange.sendResponseHeaders(code, bytes?.size?.toLong() ?: -1)
        bytes?.let(exchange.responseBody::write)
    }
}
