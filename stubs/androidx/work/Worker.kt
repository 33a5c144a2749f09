/*
 * Stand-in for androidx.work's workers (WorkManager is not served here): ListenableWorker with
 * its Result, CoroutineWorker whose doWork WorkManager runs, and the WorkerParameters handed to
 * the worker's (Context, WorkerParameters) constructor.
 */
package androidx.work

import android.content.Context
import java.util.UUID

abstract class ListenableWorker(appContext: Context, @Suppress("UNUSED_PARAMETER") workerParams: WorkerParameters) {
    val applicationContext: Context = appContext

    /** How a run ended: done, to be run again after a backoff, or given up. */
    sealed class Result {
        class Success internal constructor() : Result()
        class Retry internal constructor() : Result()
        class Failure internal constructor() : Result()

        companion object {
            @JvmStatic fun success(): Result = Success()
            @JvmStatic fun retry(): Result = Retry()
            @JvmStatic fun failure(): Result = Failure()
        }
    }
}

abstract class CoroutineWorker(appContext: Context, params: WorkerParameters) :
    ListenableWorker(appContext, params) {
    abstract suspend fun doWork(): Result
}

/** What WorkManager tells a worker about its run: the request's id and how many runs came before. */
class WorkerParameters internal constructor(val id: UUID, val runAttemptCount: Int)
