/*
 * Queues GeoWorker through WorkManager in two ways: an hourly unique "geo" job, kept if it is
 * already queued, and an immediate "geo-now" run that replaces any pending one.
 */
package website.etmen.app

import android.app.Application
import android.content.Context
import androidx.work.*
import java.util.concurrent.TimeUnit

object Work {
    fun schedule(context: Context) = WorkManager.getInstance(context).enqueueUniquePeriodicWork(
        "geo", ExistingPeriodicWorkPolicy.KEEP, PeriodicWorkRequestBuilder<GeoWorker>(1, TimeUnit.HOURS).build(),
    )

    fun syncGeo(context: Context) =
        WorkManager.getInstance(context).enqueueUniqueWork("geo-now", ExistingWorkPolicy.REPLACE, OneTimeWorkRequestBuilder<GeoWorker>().build())

    /**
     * Cancels every job of the app, not only the geo jobs.
     */
    fun cancelAll(context: Context) = WorkManager.getInstance(context).cancelAllWork()
}

class GeoWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        val error = runCatching { Geo.sync(applicationContext) }.exceptionOrNull()
        // An Api.Revoked failure counts as success, so a revoked device stops retrying. Any other
        // error asks WorkManager to retry later.
        return if (error == null || error is Api.Revoked) Result.success() else Result.retry()
    }
}

class App : Application(), Configuration.Provider {
    override val workManagerConfiguration get() = Configuration.Builder().build()
}
