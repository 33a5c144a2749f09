/*
 * WorkManager entry point that runs the health check on a 15-minute period. doWork tries the
 * remote step first and lets only cancellation abort the tick. runCheck then reads the state, has
 * HealthNotifier post or clear, and saves the snapshot; it is public, so the same check can also
 * run outside the worker. enqueue registers the one unique periodic job.
 */
package org.cyretia.android.health

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import org.cyretia.android.log.AppLog

/**
 * Periodic health check on WorkManager. Each tick first runs the daily remote fetch
 * ([RemoteControl]), then re-checks protection state, posts or clears the notice
 * ([HealthNotifier]) and persists the result ([HealthStore]).
 */
class HealthWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        try {
            RemoteControl.daily(applicationContext)
        } catch (failure: CancellationException) {
            // Plain coroutine cancellation, not a fetch error: never log it as one and
            // never swallow cooperative cancellation.
            throw failure
        } catch (failure: Exception) {
            // A failed remote fetch is logged by exception class only; the health check
            // still runs.
            AppLog.w(TAG, "remote failed reason=${failure.javaClass.simpleName}")
        }
        // This is reached after a remote failure too, and the worker always reports success, so
        // WorkManager never retries a tick.
        runCheck(applicationContext)
        return Result.success()
    }

    companion object {
        private const val TAG = "OromoHealth"
        const val WORK_NAME = "health"
        /**
         * 15 minutes is the shortest period WorkManager allows for periodic work.
         */
        val PERIOD_MINUTES = 15L
        /** Flex window WorkManager may shift the tick into. */
        val FLEX_MINUTES = 5L

        /** One check tick: read the state, then notify and persist. */
        fun runCheck(context: Context): HealthSnapshot {
            val snapshot = HealthChecker(context).check()
            HealthNotifier(context).post(snapshot)
            HealthStore.of(context).save(snapshot)
            AppLog.i(TAG, "health=${snapshot.state} reason=${snapshot.reason}")
            return snapshot
        }

        /**
         * KEEP leaves a job that is already scheduled untouched, so calling this on every start
         * does not reset its timer.
         */
        fun enqueue(context: Context) {
            val request = PeriodicWorkRequestBuilder<HealthWorker>(
                PERIOD_MINUTES, TimeUnit.MINUTES,
                FLEX_MINUTES, TimeUnit.MINUTES,
            ).build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request,
            )
        }
    }
}
