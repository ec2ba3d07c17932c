/*
 * Keeps the platform's registered geofences in line with the server's list for this device. sync
 * clears them all if the key, the nearby preference or either location permission is missing.
 * Otherwise it gets a location, fetches nearby geofences and replaces the registered set. Every
 * geofence shares one broadcast PendingIntent to GeofenceReceiver, which lets clear remove them
 * together. sync blocks on Tasks.await, so it must run off the main thread.
 */
package website.etmen.app

import android.Manifest
import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.TimeUnit

object Geo {
    fun hasForeground(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /**
     * Below API Q there is no separate background permission, so this returns true there.
     */
    fun hasBackground(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED

    // Geofencing fills in the transition extras, so the intent has to stay mutable.
    private fun pendingIntent(context: Context) = PendingIntent.getBroadcast(
        context,
        7,
        Intent(context, GeofenceReceiver::class.java),
        PendingIntent.FLAG_UPDATE_CURRENT or
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0),
    )

    /**
     * Errors are ignored and the removal task is not awaited, so this returns before the removal
     * completes.
     */
    fun clear(context: Context) {
        try {
            LocationServices.getGeofencingClient(context).removeGeofences(pendingIntent(context))
        } catch (_: Exception) {
        }
    }

    @SuppressLint("MissingPermission")
    fun sync(context: Context) {
        val prefs = Prefs(context)
        if (prefs.deviceKey == null || !prefs.nearby || !hasForeground(context) || !hasBackground(context)) {
            clear(context)
            return
        }
        val path = try {
            val locations = LocationServices.getFusedLocationProviderClient(context)
            // Tries a current fix for up to 20 seconds, then the last known location for up to 5.
            // With neither, or on any exception such as a timeout, the query is sent without
            // coordinates.
            val location = Tasks.await(
                locations.getCurrentLocation(Priority.PRIORITY_BALANCED_POWER_ACCURACY, null),
                20,
                TimeUnit.SECONDS,
            ) ?: Tasks.await(locations.lastLocation, 5, TimeUnit.SECONDS)
            if (location != null) "/v1/device/geofences?lat=${location.latitude}&lng=${location.longitude}" else "/v1/device/geofences"
        } catch (_: Exception) {
            "/v1/device/geofences"
        }
        // A failed request throws out of sync before the existing geofences are touched, so the
        // old set stays registered.
        val items = Api.call(context, "GET", path).optJSONArray("items")
        val client = LocationServices.getGeofencingClient(context)
        // The old set is removed first, so the server's list replaces it completely. An empty or
        // missing items array leaves no geofences.
        Tasks.await(client.removeGeofences(pendingIntent(context)), 15, TimeUnit.SECONDS)
        val list = if (items == null) emptyList() else (0 until items.length()).map { index ->
            val item = items.getJSONObject(index)
            // Each item must carry id, lat, lng and radiusM; radiusM is read as an int, so 150
            // becomes 150.0f metres. A responsiveness of 120000 ms lets the platform delay an
            // enter alert by up to two minutes.
            Geofence.Builder()
                .setRequestId(item.getString("id"))
                .setCircularRegion(item.getDouble("lat"), item.getDouble("lng"), item.getInt("radiusM").toFloat())
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                .setNotificationResponsiveness(120000)
                .build()
        }
        if (list.isNotEmpty()) {
            // INITIAL_TRIGGER_ENTER also fires for geofences the device is already inside when
            // they are added.
            val request = GeofencingRequest.Builder()
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                .addGeofences(list)
                .build()
            Tasks.await(client.addGeofences(request, pendingIntent(context)), 15, TimeUnit.SECONDS)
        }
        // Written only after a complete pass; the early return and any thrown exception leave it
        // unchanged.
        prefs.lastGeoSync = System.currentTimeMillis()
    }
}
