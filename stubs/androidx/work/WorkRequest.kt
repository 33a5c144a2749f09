/*
 * Stand-in for androidx.work's requests and constraints (WorkManager is not served here):
 * one-time and periodic requests built for a worker class, and the network constraint.
 */
package androidx.work

import java.util.UUID
import java.util.concurrent.TimeUnit

enum class NetworkType { NOT_REQUIRED, CONNECTED }

class Constraints(val requiredNetworkType: NetworkType = NetworkType.NOT_REQUIRED) {
    class Builder {
        private var networkType = NetworkType.NOT_REQUIRED

        fun setRequiredNetworkType(networkType: NetworkType): Builder = apply { this.networkType = networkType }

        fun build(): Constraints = Constraints(networkType)
    }
}

abstract class WorkRequest internal constructor(
    val workerClass: Class<out ListenableWorker>,
    val constraints: Constraints,
) {
    val id: UUID = UUID.randomUUID()
}

class OneTimeWorkRequest internal constructor(
    workerClass: Class<out ListenableWorker>,
    constraints: Constraints,
) : WorkRequest(workerClass, constraints) {
    class Builder(private val workerClass: Class<out ListenableWorker>) {
        private var constraints = Constraints()

        fun setConstraints(constraints: Constraints): Builder = apply { this.constraints = constraints }

        fun build(): OneTimeWorkRequest = OneTimeWorkRequest(workerClass, constraints)
    }
}

/** Runs every [intervalMs], at a time WorkManager picks within the last [flexMs] of each interval. */
class PeriodicWorkRequest internal constructor(
    workerClass: Class<out ListenableWorker>,
    constraints: Constraints,
    val intervalMs: Long,
    val flexMs: Long,
) : WorkRequest(workerClass, constraints) {
    class Builder(
        private val workerClass: Class<out ListenableWorker>,
        private val intervalMs: Long,
        private val flexMs: Long,
    ) {
        private var constraints = Constraints()

        fun setConstraints(constraints: Constraints): Builder = apply { this.constraints = constraints }

        /**
         * The interval and flex are kept as given, unlike WorkManager, which raises an interval
         * under 15 minutes and a flex under 5 minutes to those minimums.
         */
        fun build(): PeriodicWorkRequest = PeriodicWorkRequest(workerClass, constraints, intervalMs, flexMs)
    }
}

inline fun <reified W : ListenableWorker> OneTimeWorkRequestBuilder(): OneTimeWorkRequest.Builder =
    OneTimeWorkRequest.Builder(W::class.java)

inline fun <reified W : ListenableWorker> PeriodicWorkRequestBuilder(
    repeatInterval: Long,
    repeatIntervalTimeUnit: TimeUnit,
    flexTimeInterval: Long,
    flexTimeIntervalUnit: TimeUnit,
): PeriodicWorkRequest.Builder = PeriodicWorkRequest.Builder(
    W::class.java,
    repeatIntervalTimeUnit.toMillis(repeatInterval),
    flexTimeIntervalUnit.toMillis(flexTimeInterval),
)
