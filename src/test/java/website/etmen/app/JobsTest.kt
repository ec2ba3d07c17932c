/*
 * Robolectric tests that drive MainActivity and its EtmenApp bridge end to end, against a local
 * ApiServer and the stubbed location services. Permission results are injected by hand. Because
 * much of the work runs on threads or in WorkManager, the checks poll while pushing the main
 * looper's clock forward.
 */
package website.etmen.app

import android.Manifest.permission.*
import android.app.NotificationManager
import android.location.*
import android.os.Looper.getMainLooper
import androidx.work.WorkManager
import com.google.android.gms.location.LocationServices
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import stubs.ApiServer
import java.io.IOException
import java.net.HttpURLConnection
import java.time.Duration
import kotlin.concurrent.thread

const val KEY = "device-key-0123456789"

/**
 * The single place lies at 52.5, 13.4 with a 100 m radius. The server lists it without its
 * greeting and returns the greeting only on arrive.
 */
val PLACES = listOf(JSONObject("""{"id":"cafe","lat":52.5,"lng":13.4,"radiusM":100,"greeting":{"title":"Cafe","url":"/cafe"}}"""))

@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun launch() {
        Api.base = ApiServer(listOf(KEY), PLACES).url
        val web = shadowOf(Robolectric.setupActivity(MainActivity::class.java).web)
        println("loaded ${web.lastLoadedUrl}\ninfo() ${(web.getJavascriptInterface("EtmenApp") as Bridge).info()}")
    }
}

@RunWith(RobolectricTestRunner::class)
class JobsTest {
    companion object {
        init { // The JVM's HttpURLConnection lacks PATCH.
            (HttpURLConnection::class.java.getDeclaredField("methods").apply { isAccessible = true }.get(null) as Array<String>)[6] = "PATCH"
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val server = ApiServer(listOf(KEY), PLACES)
    private val prefs = Prefs(app)
    /**
     * Points Api.base at this test's own server, so the app's calls reach it.
     */
    private val activity = Robolectric.setupActivity(MainActivity::class.java).also { Api.base = server.url }
    private val web = shadowOf(activity.web)
    private val bridge = web.getJavascriptInterface("EtmenApp") as Bridge

    /**
     * Polls up to 999 times. Each round advances the main looper by nine minutes and then sleeps 9
     * ms so background threads can move on; the test fails if done never holds.
     */
    private fun until(done: () -> Boolean) = repeat(999) {
        if (done()) return
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(9))
        Thread.sleep(9)
    }.also { fail() }

    /**
     * Drains the main looper so a posted emitState runs, then checks the last script sent to the
     * page.
     */
    private fun shows(state: String) = shadowOf(getMainLooper()).idle().let { state in web.lastEvaluatedJavascript }
    /**
     * Delivers results for request code 2; -1 means denied and 0 means granted.
     */
    private fun answer(vararg results: Int) = activity.onRequestPermissionsResult(2, arrayOf(), results)

    @Test
    fun pageStartsReadsStateAsksForNotificationsAndOpensOthers() {
        // A launch intent with the "url" extra "/cafe" imitates tapping a notification.
        val tapped = Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)!!.putExtra("url", "/cafe")).setup().get()
        assertEquals("https://app.example/cafe", shadowOf(tapped.web).lastLoadedUrl)
        assertEquals("true $WEB_APP", "${activity.web.settings.javaScriptEnabled} ${web.lastLoadedUrl}")
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        val state = """"hasDevice":false,"notifications":false,"nearby":false,"locationForeground":true,"locationBackground":false}"""
        assertEquals("""{"platform":"android","version":"1.0.27","sdk":35,$state""", bridge.info())
        bridge.requestNotifications()
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        // Code 1 takes the emitState branch, which now reports notifications as true.
        activity.onRequestPermissionsResult(1, arrayOf(), intArrayOf(0))
        assertTrue(shows("\"notifications\":true"))
        bridge.openSettings()
        bridge.openExternal("https://example.com/x")
        // nextStartedActivity hands back the most recent activity first, so the VIEW intent comes
        // before the settings screen.
        val started = List(2) { shadowOf(activity).nextStartedActivity.run { "$action $data" } }
        assertEquals("[android.intent.action.VIEW https://example.com/x, android.settings.APPLICATION_DETAILS_SETTINGS package:website.etmen.app]", "$started")
    }

    @Test
    fun deviceRegistersTurnsNearbyOnIsGreetedTurnsItOffSignsOutAndIsRevoked() {
        // The test expects "short-key" to be rejected, with nothing stored.
        bridge.registerDevice("short-key")
        assertNull(prefs.deviceKey)
        // Registration runs on another thread, and no state reaches the page until shows drains
        // the looper.
        thread { bridge.registerDevice(KEY) }.join()
        assertNull(web.lastEvaluatedJavascript)
        assertTrue(shows("\"hasDevice\":true"))
        bridge.enableNearby()
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION, POST_NOTIFICATIONS)
        // Fine location is denied and coarse is granted; one grant is enough to move askLocation
        // on to background permission.
        answer(-1, 0)
        shadowOf(app).grantPermissions(ACCESS_BACKGROUND_LOCATION)
        answer(0)
        val fences = LocationServices.fences.values
        // Nearby counts as on once the server has seen the PATCH and the stub holds fences.
        until { server.nearbyEnabled[KEY] == true && fences.isNotEmpty() }
        // Placing the device at the cafe makes the stub send an enter event, which ends in the
        // greeting notification.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location("").apply { latitude = 52.5; longitude = 13.4 })
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        until { notifications.size() == 1 }
        assertEquals("/cafe", shadowOf(notifications.allNotifications[0].contentIntent).savedIntent.getStringExtra("url"))
        // An arrive without a geofenceId gets a 404 from the server, and the test expects Api.call
        // to raise it as an IOException.
        assertThrows(IOException::class.java) { Api.call(app, "POST", "/v1/device/arrive", JSONObject()) }
        bridge.disableNearby()
        until { server.nearbyEnabled[KEY] == false }
        assertEquals("[] true", "$fences ${shows("\"nearby\":false")}")
        bridge.signOut()
        until { prefs.deviceKey == null }
        // After sign-out the server holds no key, and the hourly "geo" job must be finished.
        assertEquals("[] true", "${server.keys} ${WorkManager.getInstance(app).getWorkInfosForUniqueWork("geo").get()[0].state.isFinished}")
        prefs.deviceKey = KEY
        // The server answers the removed key with 401, and the test expects Api.Revoked both then
        // and after the server stops.
        assertThrows(Api.Revoked::class.java) { Api.call(app, "GET", "/") }
        server.stop()
        assertThrows(Api.Revoked::class.java) { Api.call(app, "GET", "/") }
    }
}
