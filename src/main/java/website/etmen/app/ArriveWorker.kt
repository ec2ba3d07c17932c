/*
 * Runs in the background for one geofence id: it reports the arrival to the server and shows a
 * notification built from the returned greeting, if there is one. A missing id, an absent greeting
 * or a revoked device all end the work as success.
 */
package website.etmen.app

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ArriveWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val id = inputData.getString("id") ?: return@withContext Result.success()
        try {
            val greeting = Api.call(
                applicationContext,
                "POST",
                "/v1/device/arrive",
                JSONObject().put("geofenceId", id),
            ).optJSONObject("greeting") ?: return@withContext Result.success()
            // optString returns the text "null" for a JSON null logoUrl, so that value is filtered
            // out along with blanks before null is passed.
            Notifier.show(
                applicationContext,
                "nearby",
                "geo-$id",
                greeting.optString("title", "Nearly"),
                greeting.optString("body", ""),
                greeting.optString("url", "/"),
                greeting.optString("logoUrl").takeIf { it.isNotBlank() && it != "null" },
            )
            Result.success()
        } catch (_: Api.Revoked) {
            // The revocation already cleared local state, so a retry could only fail the same way.
            Result.success()
        } catch (_: Exception) {
            // runAttemptCount starts at 0, so attempts 0 to 2 retry and the fourth run reports
            // success, which stops further retries.
            if (runAttemptCount < 3) Result.retry() else Result.success()
        }
    }
}
