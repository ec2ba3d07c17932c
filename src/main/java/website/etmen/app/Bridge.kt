/*
 * Exposes methods to the page's JavaScript through the WebView, letting it read device state,
 * store a device key, sign out and switch nearby alerts. These calls arrive on a WebView
 * background thread. Methods that touch activity UI therefore go through runOnUiThread, and
 * blocking network calls run on their own thread.
 */
package website.etmen.app

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.webkit.JavascriptInterface
import org.json.JSONObject
import kotlin.concurrent.thread

class Bridge(private val activity: MainActivity) {
    /**
     * A getter, so each access builds a new Prefs from the activity.
     */
    private val prefs get() = Prefs(activity)

    @JavascriptInterface
    fun info(): String = state().toString()

    fun state(): JSONObject = JSONObject()
        .put("platform", "android")
        .put("version", "1.0.27")
        .put("sdk", Build.VERSION.SDK_INT)
        .put("hasDevice", prefs.deviceKey != null)
        .put("notifications", Notifier.allowed(activity))
        .put("nearby", prefs.nearby && Geo.hasForeground(activity) && Geo.hasBackground(activity))
        .put("locationForeground", Geo.hasForeground(activity))
        .put("locationBackground", Geo.hasBackground(activity))

    @JavascriptInterface
    fun registerDevice(deviceKey: String) {
        // A key shorter than 20 characters is ignored without any state change or event.
        if (deviceKey.length < 20) return
        // Stored before scheduling, because Api.call and Geo.sync read the key from Prefs.
        prefs.deviceKey = deviceKey
        Work.schedule(activity)
        Work.syncGeo(activity)
        activity.emitState()
    }

    @JavascriptInterface
    fun signOut() {
        val context = activity.applicationContext
        // The DELETE is sent while the key still exists. Its failure is ignored, and local cleanup
        // happens either way.
        thread {
            try {
                Api.call(context, "DELETE", "/v1/device")
            } catch (_: Exception) {
            }
            Geo.clear(context)
            Work.cancelAll(context)
            Prefs(context).clear()
        }
    }

    @JavascriptInterface
    fun requestNotifications() {
        activity.runOnUiThread { activity.askNotifications() }
    }

    @JavascriptInterface
    fun enableNearby() {
        activity.runOnUiThread { activity.askLocation() }
    }

    @JavascriptInterface
    fun disableNearby() {
        // Set on the calling thread, so emitState below already reports nearby as false without
        // waiting for the background thread.
        prefs.nearby = false
        val context = activity.applicationContext
        thread {
            Geo.clear(context)
            try {
                Api.call(context, "PATCH", "/v1/device", JSONObject().put("nearbyEnabled", false))
            } catch (_: Exception) {
            }
        }
        activity.emitState()
    }

    /**
     * Opens this app's page in system settings.
     */
    @JavascriptInterface
    fun openSettings() = activity.runOnUiThread { activity.startActivity(
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    ) }

    @JavascriptInterface
    fun openExternal(url: String) = activity.runOnUiThread { activity.openExternal(Uri.parse(url)) }
}
