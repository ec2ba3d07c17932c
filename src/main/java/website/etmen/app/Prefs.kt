/*
 * Wraps the private "etmen" shared preferences. It holds the device key (null when unset), the
 * nearby flag (default false) and the last geo sync time (default 0). Writes go through apply, so
 * they are stored asynchronously.
 */
package website.etmen.app

import android.content.Context

class Prefs(context: Context) {
    private val prefs = context.getSharedPreferences("etmen", Context.MODE_PRIVATE)

    var deviceKey: String?
        get() = prefs.getString("deviceKey", null)
        set(value) = prefs.edit().putString("deviceKey", value).apply()
    var nearby: Boolean
        get() = prefs.getBoolean("nearby", false)
        set(value) = prefs.edit().putBoolean("nearby", value).apply()
    var lastGeoSync: Long
        get() = prefs.getLong("lastGeoSync", 0)
        set(value) = prefs.edit().putLong("lastGeoSync", value).apply()

    fun clear() = prefs.edit().clear().apply()
}
