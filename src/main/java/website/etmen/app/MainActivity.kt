/*
 * Hosts the web app in a JavaScript-enabled WebView, where pages can reach a Bridge as EtmenApp.
 * Each launch or new intent loads its "url" extra, resolved against WEB_APP. Permission flows end
 * in emitState, which hands the bridge's state to the page as an etmenstate event.
 */
package website.etmen.app

import android.Manifest.permission.*
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONObject
import java.net.URL
import kotlin.concurrent.thread

const val WEB_APP = "https://app.example/"

class MainActivity : Activity() {
    lateinit var web: WebView
    private val bridge = Bridge(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.webViewClient = WebViewClient()
        web.addJavascriptInterface(bridge, "EtmenApp")
        setContentView(web)
        onNewIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        web.loadUrl(URL(URL(WEB_APP), intent.getStringExtra("url").orEmpty()).toString())
    }

    fun emitState() = runOnUiThread {
        web.evaluateJavascript("dispatchEvent(new CustomEvent('etmenstate', {detail: ${bridge.state()}}))", null)
    }

    fun askNotifications() =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) requestPermissions(arrayOf(POST_NOTIFICATIONS), 1) else emitState()

    /**
     * Each call asks for the next missing location permission. Only once both foreground and
     * background permission are held does it turn nearby on.
     */
    fun askLocation() = when {
        !Geo.hasForeground(this) -> requestPermissions(arrayOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), 2)
        !Geo.hasBackground(this) -> requestPermissions(arrayOf(ACCESS_BACKGROUND_LOCATION), 2)
        else -> {
            Prefs(this).nearby = true
            // The server update runs off the main thread and its failures are swallowed, so the
            // local flag and the geo sync go ahead anyway.
            thread { runCatching { Api.call(applicationContext, "PATCH", "/v1/device", JSONObject().put("nearbyEnabled", true)) } }
            Work.syncGeo(this)
            emitState()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Any grant for code 2, the location request, re-enters askLocation to take the next step.
        // Every other result only refreshes the page state.
        if (requestCode == 2 && PackageManager.PERMISSION_GRANTED in grantResults) askLocation() else emitState()
    }

    fun openExternal(uri: Uri) = startActivity(Intent(Intent.ACTION_VIEW, uri))
}
