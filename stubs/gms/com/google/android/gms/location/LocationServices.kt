// Stand-in for Google Play services' location APIs (a host on the device that can't run here), on LocationManager.
package com.google.android.gms.location

import android.app.PendingIntent
import android.content.*
import android.location.*
import android.os.Looper
import com.google.android.gms.tasks.*

object LocationServices {
    val fences = mutableMapOf<PendingIntent, Map<String, Geofence>>()
    private lateinit var context: Context
    private var last: Location? = null
    private val listener = LocationListener { moved(it) }

    fun getGeofencingClient(context: Context) = GeofencingClient(context)
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)

    private fun manager(context: Context) = context.getSystemService(LocationManager::class.java)!!

    internal fun location(context: Context) = manager(context).run { allProviders.mapNotNull(::getLastKnownLocation).maxByOrNull { it.time } }

    @Synchronized
    internal fun add(context: Context, request: GeofencingRequest, intent: PendingIntent) {
        this.context = context
        fences[intent] = fences[intent].orEmpty() + request.geofences.associateBy { it.requestId }
        manager(context).requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0f, listener, Looper.getMainLooper())
        last = location(context)
        if (request.trigger == GeofencingRequest.INITIAL_TRIGGER_ENTER) send(intent, request.geofences.filter { it.contains(last) })
    }

    @Synchronized
    private fun moved(location: Location) {
        val before = last
        last = location
        fences.forEach { (intent, list) -> send(intent, list.values.filter { it.contains(location) && !it.contains(before) }) }
    }

    private fun send(intent: PendingIntent, entered: List<Geofence>) {
        if (entered.isNotEmpty()) intent.send(context, 0, Intent().putExtra("ids", entered.map { it.requestId }.toTypedArray()))
    }
}

object Priority { const val PRIORITY_BALANCED_POWER_ACCURACY = 102 }

data class Geofence internal constructor(val requestId: String, val lat: Double = 0.0, val lng: Double = 0.0, val radius: Float = 0f) {
    companion object {
        const val NEVER_EXPIRE = -1L
        const val GEOFENCE_TRANSITION_ENTER = 1
    }

    internal fun contains(at: Location?) = at != null && Location("").apply { latitude = lat; longitude = lng }.distanceTo(at) <= radius

    class Builder(private var fence: Geofence = Geofence("")) {
        fun setRequestId(id: String) = apply { fence = fence.copy(requestId = id) }
        fun setCircularRegion(lat: Double, lng: Double, radius: Float) = apply { fence = fence.copy(lat = lat, lng = lng, radius = radius) }
        /**
         * Expiration, transition types and responsiveness are ignored in this stub, whereas Play
         * services applies them to the fence.
         */
        fun setExpirationDuration(millis: Long) = this
        fun setTransitionTypes(types: Int) = this
        fun setNotificationResponsiveness(millis: Int) = this
        fun build() = fence
    }
}

class GeofencingRequest internal constructor(internal val trigger: Int, internal val geofences: List<Geofence>) {
    companion object { const val INITIAL_TRIGGER_ENTER = 1 }

    class Builder(private var trigger: Int = 0, private val list: MutableList<Geofence> = mutableListOf()) {
        fun setInitialTrigger(trigger: Int) = apply { this.trigger = trigger }
        fun addGeofences(geofences: List<Geofence>) = apply { list += geofences }
        fun build() = GeofencingRequest(trigger, list)
    }
}

class GeofencingEvent(val triggeringGeofences: List<Geofence>) {
    /**
     * The transition is always enter in this stub, whereas Play services reports the actual
     * transition, such as exit or dwell.
     */
    val geofenceTransition = Geofence.GEOFENCE_TRANSITION_ENTER

    companion object {
        fun fromIntent(intent: Intent) = intent.getStringArrayExtra("ids")?.let { ids -> GeofencingEvent(ids.map { Geofence(it) }) }
    }
}

class GeofencingClient(private val context: Context) {
    /**
     * The task is already complete when it is returned, unlike Play services, which finishes it
     * asynchronously.
     */
    fun addGeofences(request: GeofencingRequest, intent: PendingIntent) = Tasks.forResult(LocationServices.add(context, request, intent))
    fun removeGeofences(intent: PendingIntent) = Tasks.forResult(synchronized(LocationServices) { LocationServices.fences.remove(intent) })
}

class FusedLocationProviderClient(private val context: Context) {
    /**
     * Priority and token are ignored, and the last known fix is returned instead, whereas Play
     * services obtains a fresh location.
     */
    fun getCurrentLocation(priority: Int, token: CancellationToken?) = Tasks.forResult(LocationServices.location(context))
    val lastLocation get() = Tasks.forResult(LocationServices.location(context))
}
