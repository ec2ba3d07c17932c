/*
 * Turns geofence broadcasts into background work. For each fence just entered, one ArriveWorker
 * job is queued with the fence's request id as its "id" input, and other transitions are ignored.
 */
package website.etmen.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent

class GeofenceReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Intents that carry no geofencing event are dropped.
        val event = GeofencingEvent.fromIntent(intent) ?: return
        if (event.geofenceTransition != Geofence.GEOFENCE_TRANSITION_ENTER) return
        event.triggeringGeofences.forEach {
            WorkManager.getInstance(context).enqueue(OneTimeWorkRequestBuilder<ArriveWorker>().setInputData(workDataOf("id" to it.requestId)).build())
        }
    }
}
