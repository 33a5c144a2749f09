/*
 * Tracks client-side rate-limit pauses as three retry deadlines in epoch milliseconds, which
 * observe sets from HTTP status codes and isPaused reads back. A pause returned by the remote
 * callback overrides all local state. The clock is injectable, and every method also accepts an
 * explicit nowMs. Fields are volatile, but each pause writes its deadline and lastReason
 * separately.
 */
package org.cyretia.android.net

import org.cyretia.android.log.AppLog

class RateStatus(
    private val remote: (Long) -> Pause? = { null },
    private val onUpdateRequired: (Long) -> Unit = {},
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    @Volatile var minuteRetryEpochMs: Long = 0; private set
    @Volatile var dayRetryEpochMs: Long = 0; private set
    @Volatile var monthRetryEpochMs: Long = 0; private set
    @Volatile var lastReason: String? = null; private set

    fun pauseMinute(retryAfterSec: Int?, nowMs: Long = clock()) {
        minuteRetryEpochMs = nowMs + retryMs(retryAfterSec, MINUTE_MS)
        lastReason = "minute"
        AppLog.i(TAG, "paused reason=minute retryAfter=${retryAfterSec ?: "-"} forMs=${minuteRetryEpochMs - nowMs}")
    }

    fun pauseDay(retryAfterSec: Int?, nowMs: Long = clock()) {
        dayRetryEpochMs = nowMs + retryMs(retryAfterSec, DAY_MS)
        lastReason = "day"
        AppLog.i(TAG, "paused reason=day retryAfter=${retryAfterSec ?: "-"} forMs=${dayRetryEpochMs - nowMs}")
    }

    fun pauseMonth(retryAfterSec: Int?, nowMs: Long = clock()) {
        monthRetryEpochMs = nowMs + retryMs(retryAfterSec, MONTH_MS)
        lastReason = "month"
        AppLog.i(TAG, "paused reason=month retryAfter=${retryAfterSec ?: "-"} forMs=${monthRetryEpochMs - nowMs}")
    }

    // Returns the remote pause if there is one; otherwise the latest unexpired local deadline
    // wins. For example, minute at now+60s and day at now+1d yields DAY. A cleared deadline of
    // zero is filtered out for any positive nowMs.
    fun isPaused(nowMs: Long = clock()): Pause? = remote(nowMs) ?: listOf(
        Pause(PauseKind.MINUTE, minuteRetryEpochMs),
        Pause(PauseKind.DAY, dayRetryEpochMs),
        Pause(PauseKind.MONTH, monthRetryEpochMs),
    )
        .filter { it.untilEpochMs > nowMs }
        .maxByOrNull { it.untilEpochMs }

    // 2xx clears the local deadlines, and other statuses change nothing.
    fun observe(status: Int, rate: RateHeaders?, nowMs: Long = clock()) {
        when {
            status == 426 -> onUpdateRequired(nowMs)
            status == 429 -> pauseMinute(rate?.retryAfterSec, nowMs)
            // rate is smart-cast to non-null here because the reason comparison succeeded.
            status == 402 && rate?.reason == "month" -> pauseMonth(rate.retryAfterSec, nowMs)
            status == 402 -> pauseDay(rate?.retryAfterSec, nowMs)
            status in 200..299 -> clear()
        }
    }

    // Leaves lastReason untouched and does not affect the remote pause.
    fun clear() { minuteRetryEpochMs = 0; dayRetryEpochMs = 0; monthRetryEpochMs = 0 }

    // For example, 30 gives 30000 ms, while null, 0 or -5 give defaultMs; multiplying by 1000L
    // widens the value to Long first.
    private fun retryMs(retryAfterSec: Int?, defaultMs: Long): Long =
        if (retryAfterSec != null && retryAfterSec > 0) retryAfterSec * 1000L else defaultMs

    companion object {
        private const val TAG = "OromoNet"
        const val MINUTE_MS = 60_000L
        const val DAY_MS = 86_400_000L
        /**
         * A fixed 30 days (2,592,000,000 ms), not a calendar month.
         */
        const val MONTH_MS = 30L * DAY_MS
    }
}
