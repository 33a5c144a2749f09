/*
 * Stand-in for androidx.work.WorkManager (WorkManager is not served here): it records the unique
 * work enqueued under each name and runs a worker only when told its time has come, through
 * runDue (every work due by then) or runNow (one name, due or not), so the host and the tests
 * decide when background work happens. A run makes the worker by reflection from its
 * (Context, WorkerParameters) constructor and calls doWork in runBlocking on the calling thread.
 * After a run, one-time work that succeeded or failed is done and forgotten; retried work is due
 * again after an exponential backoff (30 s doubled per attempt, at most 5 h); periodic work is
 * due again at the start of its next flex window. Work whose constraints are not met stays due.
 */
package androidx.work

import android.content.Context
import android.net.ConnectivityManager
import kotlinx.coroutines.runBlocking

enum class ExistingWorkPolicy { REPLACE, KEEP }

enum class ExistingPeriodicWorkPolicy { KEEP }

class WorkManager private constructor(private val context: Context) {

    private class Entry(val request: WorkRequest, var dueAtMs: Long) {
        var attempts = 0
    }

    private val unique = LinkedHashMap<String, Entry>()

    fun enqueueUniqueWork(uniqueWorkName: String, existingWorkPolicy: ExistingWorkPolicy, request: OneTimeWorkRequest) =
        enqueue(uniqueWorkName, existingWorkPolicy == ExistingWorkPolicy.KEEP, request)

    fun enqueueUniquePeriodicWork(
        uniqueWorkName: String,
        existingPeriodicWorkPolicy: ExistingPeriodicWorkPolicy,
        request: PeriodicWorkRequest,
    ) = enqueue(uniqueWorkName, existingPeriodicWorkPolicy == ExistingPeriodicWorkPolicy.KEEP, request)

    private fun enqueue(name: String, keep: Boolean, request: WorkRequest) = synchronized(unique) {
        if (!(keep && name in unique)) unique[name] = Entry(request, System.currentTimeMillis())
    }

    /** Names of the unique work enqueued and not yet done (extra of this stand-in). */
    val uniqueWorkNames: Set<String> get() = synchronized(unique) { unique.keys.toSet() }

    /**
     * Runs every unique work that is due by [nowMs] and whose constraints are met, in the order
     * it was enqueued; returns the names run (extra of this stand-in).
     */
    fun runDue(nowMs: Long = System.currentTimeMillis()): List<String> {
        val due = synchronized(unique) { unique.filterValues { it.dueAtMs <= nowMs }.keys.toList() }
        return due.filter { runNow(it) != null }
    }

    /**
     * Runs the unique work [name] now, due or not, when its constraints are met; returns the
     * worker's result, or null when there is no such work or its constraints are not met (extra
     * of this stand-in).
     */
    fun runNow(name: String): ListenableWorker.Result? {
        val entry = synchronized(unique) { unique[name] } ?: return null
        if (!constraintsMet(entry.request.constraints)) return null
        val worker = entry.request.workerClass
            .getConstructor(Context::class.java, WorkerParameters::class.java)
            .newInstance(context, WorkerParameters(entry.request.id, entry.attempts))
        // A worker that throws has failed, as in WorkManager.
        val result = try {
            runBlocking { (worker as CoroutineWorker).doWork() }
        } catch (e: Exception) {
            ListenableWorker.Result.failure()
        }
        val now = System.currentTimeMillis()
        synchronized(unique) {
            // Work replaced while it ran keeps its replacement.
            if (unique[name] !== entry) return result
            val request = entry.request
            when {
                result is ListenableWorker.Result.Retry -> {
                    entry.attempts++
                    entry.dueAtMs = now + minOf(BACKOFF_MS shl (entry.attempts - 1).coerceAtMost(20), MAX_BACKOFF_MS)
                }
                request is PeriodicWorkRequest -> {
                    entry.attempts = 0
                    entry.dueAtMs = now + request.intervalMs - request.flexMs
                }
                else -> unique.remove(name)
            }
        }
        return result
    }

    @Suppress("DEPRECATION")
    private fun constraintsMet(constraints: Constraints): Boolean = when (constraints.requiredNetworkType) {
        NetworkType.NOT_REQUIRED -> true
        NetworkType.CONNECTED ->
            context.getSystemService(ConnectivityManager::class.java)?.activeNetworkInfo?.isConnected == true
    }

    companion object {
        private const val BACKOFF_MS = 30_000L
        private const val MAX_BACKOFF_MS = 5 * 60 * 60 * 1000L
        private var instance: WorkManager? = null

        /** One instance per application. */
        @JvmStatic
        fun getInstance(context: Context): WorkManager = synchronized(this) {
            val app = context.applicationContext
            instance?.takeIf { it.context === app } ?: WorkManager(app).also { instance = it }
        }
    }
}
