/*
 * Uploads locally stored step records in the background through WorkManager. The companion
 * schedules the worker two ways, as a unique periodic job and as ad hoc one-time runs, both
 * requiring a connected network. Each run reaches the repository through the application's
 * container and turns a thrown exception into a retry, so WorkManager's backoff decides when it is
 * tried again.
 */
package com.Quavafen.features.steps.data

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.Quavafen.QuavafenApp
import java.util.concurrent.TimeUnit

/**
 * WorkManager worker — runs every 15 minutes when the device has network.
 * Pushes all PENDING step records to the server and marks them SYNCED.
 */
class SyncWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // The application class must be QuavafenApp. This cast sits outside the try, so a mismatch
        // fails the work instead of retrying it.
        val app = applicationContext as QuavafenApp
        return try {
            // isActive is always false from here. The returned count is not inspected, so rows
            // still PENDING wait for a later run.
            app.appContainer.stepsRepository.syncPendingToServer(false)
            Result.success()
        } catch (_: Exception) {
            Result.retry()
        }
    }

    companion object {
        private const val WORK_NAME = "step_sync_periodic"

        /** Registers the periodic sync job, keeping an already registered one. */
        fun enqueuePeriodicSync(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val request = PeriodicWorkRequestBuilder<SyncWorker>(
                repeatInterval = 15L, repeatIntervalTimeUnit = TimeUnit.MINUTES
            )
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
                .build()

            // KEEP leaves an existing job and its schedule untouched, so repeated calls do not
            // reset the cycle.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request
            )
        }

        /** One-time sync, run once the device has network. */
        fun syncNow(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val request = OneTimeWorkRequestBuilder<SyncWorker>()
                .setConstraints(constraints)
                .build()

            // Each call adds its own request, which may run alongside the periodic job.
            WorkManager.getInstance(context).enqueue(request)
        }
    }
}
