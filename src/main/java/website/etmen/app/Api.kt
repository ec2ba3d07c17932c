/*
 * Sends JSON requests to the backend, authenticated by the stored device key in a header, and
 * returns the parsed response. A missing key or a 401 reply raises Revoked. On a 401, geofences
 * and preferences are cleared first, so later calls keep failing with Revoked until a new key is
 * stored. Other non-2xx codes raise a plain IOException with the status.
 */
package website.etmen.app

import android.content.Context
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

object Api {
    class Revoked : IOException("device revoked")

    /**
     * Joined to each path with no separator, and every shown path begins with a slash.
     */
    var base = "https://api.app.example"

    fun call(context: Context, method: String, path: String, body: JSONObject? = null): JSONObject {
        val prefs = Prefs(context)
        // Checked before any connection opens, so a device without a key fails without a network
        // request.
        val key = prefs.deviceKey ?: throw Revoked()
        val connection = URL("$base$path").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 10000
            connection.readTimeout = 15000
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("X-Device-Key", key)
            connection.setRequestProperty("User-Agent", "NearlyAndroid/1.0.27")
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val code = connection.responseCode
            // The server no longer accepts this device key: drop all local state.
            if (code == 401) {
                Geo.clear(context)
                prefs.clear()
                throw Revoked()
            }
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            // errorStream can be null for some failures; orEmpty turns that into an empty text.
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (code !in 200..299) throw IOException("HTTP $code")
            // An empty 2xx body, for example a 204 reply, becomes an empty object, so callers' opt
            // lookups return their defaults.
            return if (text.isBlank()) JSONObject() else JSONObject(text)
        } finally {
            // Runs on every exit path, including after Revoked is thrown.
            connection.disconnect()
        }
    }
}
