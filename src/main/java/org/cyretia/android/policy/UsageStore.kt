/*
 * Turns quota signals from checks into stored state and reads it back. record batches the daily
 * used/limit bank and the try-later wait into one edit and applies it only if a value changed.
 * today and limitReached judge what is stored against nowMs, so stale entries read as absent, and
 * clear wipes both namespaces. All day comparisons use UTC epoch days, the same boundary nextReset
 * returns.
 */
package org.cyretia.android.policy

import android.content.SharedPreferences
import org.cyretia.android.net.CheckResult
import org.cyretia.android.net.Pause
import org.cyretia.android.net.PauseKind
import org.cyretia.android.net.RateLimit
import java.time.Instant
import java.time.ZoneOffset

/**
 * Learns the server's daily quota from the rate limit and pause it returns and persists it.
 * Two namespaces in one store:
 *   - [USED_KEY]/[LIMIT_KEY]/[AT_KEY]: today's bank, rewritten on the first observation in a
 *     new UTC day so yesterday's numbers are never shown.
 *   - [LIMIT_UNTIL_KEY]/[LIMIT_MONTHLY_KEY]: "try later" timestamps the server returns when
 *     the quota is exhausted.
 */
object UsageStore {
    const val USED_KEY = "usage.used"
    const val LIMIT_KEY = "usage.limit"
    const val AT_KEY = "usage.at"
    const val LIMIT_UNTIL_KEY = "limit.until"
    const val LIMIT_MONTHLY_KEY = "limit.monthly"

    /** Persist whatever quota signal [result] carries; absent fields leave the last value. */
    fun record(prefs: SharedPreferences, result: CheckResult, nowMs: Long = System.currentTimeMillis()) =
        record(prefs, result.rateLimit, result.pause, result.requested > 0, nowMs)

    /**
     * answered defaults to whether a rate limit arrived; the CheckResult overload passes requested
     * > 0 instead.
     */
    fun record(
        prefs: SharedPreferences,
        rate: RateLimit?,
        pause: Pause?,
        answered: Boolean = rate != null,
        nowMs: Long = System.currentTimeMillis(),
    ) {
        val edit = prefs.edit()
        var dirty = false

        // Without a rate limit, a DAY pause reuses the stored limit only if it is positive;
        // otherwise limit stays null and the bank is skipped.
        val limit = rate?.limitDay
            ?: prefs.getInt(LIMIT_KEY, 0).takeIf { it > 0 && pause?.kind == PauseKind.DAY }
        val remaining = rate?.remainingDay
            ?: if (pause?.kind == PauseKind.DAY) 0 else null  // a day pause means nothing is left
        if (limit != null && remaining != null && limit > 0) {
            // Example: limit 100 and remaining 30 give used 70; a remaining above the limit gives
            // 0, a negative one gives the limit.
            val used = (limit - remaining).coerceIn(0, limit)
            val prevDay = prefs.getLong(AT_KEY, 0L).toUtcDay()
            val sameDay = prevDay == nowMs.toUtcDay()
            // Writes only on a new UTC day or a changed value, so AT_KEY moves only then and
            // repeat observations leave storage untouched.
            if (!sameDay || prefs.getInt(USED_KEY, -1) != used || prefs.getInt(LIMIT_KEY, -1) != limit) {
                edit.putInt(USED_KEY, used).putInt(LIMIT_KEY, limit).putLong(AT_KEY, nowMs)
                dirty = true
            }
        }

        // Only DAY and MONTH pauses store a wait; a pause of another kind neither stores nor
        // clears it.
        if (pause != null && (pause.kind == PauseKind.DAY || pause.kind == PauseKind.MONTH)) {
            if (prefs.getLong(LIMIT_UNTIL_KEY, 0L) != pause.untilEpochMs ||
                prefs.getBoolean(LIMIT_MONTHLY_KEY, false) != (pause.kind == PauseKind.MONTH)
            ) {
                edit.putLong(LIMIT_UNTIL_KEY, pause.untilEpochMs)
                    .putBoolean(LIMIT_MONTHLY_KEY, pause.kind == PauseKind.MONTH)
                dirty = true
            }
        } else if (pause == null && answered && prefs.contains(LIMIT_UNTIL_KEY)) {
            // The server answered without a pause: any stored "try later" wait is over.
            // Only an answered request clears it.
            edit.remove(LIMIT_UNTIL_KEY).remove(LIMIT_MONTHLY_KEY)
            dirty = true
        }

        // Nothing is written when neither branch changed a value.
        if (dirty) edit.apply()
    }

    /** Forget the stored usage bank and any wait. */
    fun clear(prefs: SharedPreferences) {
        prefs.edit()
            .remove(USED_KEY).remove(LIMIT_KEY).remove(AT_KEY)
            .remove(LIMIT_UNTIL_KEY).remove(LIMIT_MONTHLY_KEY).apply()
    }

    /** Today's usage bank, or `null` until the server has reported it this UTC day. */
    fun today(prefs: SharedPreferences, nowMs: Long = System.currentTimeMillis()): Usage? {
        val at = prefs.getLong(AT_KEY, 0L)
        val limit = prefs.getInt(LIMIT_KEY, 0)
        // A missing timestamp, a non-positive limit or a bank from another UTC day all count as
        // unknown.
        if (at <= 0L || limit <= 0 || at.toUtcDay() != nowMs.toUtcDay()) return null
        return Usage(prefs.getInt(USED_KEY, 0), limit, at)
    }

    /** The server's "try later after" timestamp if it is still in the future. */
    fun limitReached(prefs: SharedPreferences, nowMs: Long = System.currentTimeMillis()): LimitReached? {
        val until = prefs.getLong(LIMIT_UNTIL_KEY, 0L)
        // A wait at or before now reads as over, though its keys stay until an answered request or
        // clear removes them.
        if (until <= nowMs) return null
        return LimitReached(prefs.getBoolean(LIMIT_MONTHLY_KEY, false), until)
    }

    /** The next 00:00 UTC after [nowMs]. */
    fun nextReset(nowMs: Long = System.currentTimeMillis()): Long =
        Instant.ofEpochMilli(nowMs).atOffset(ZoneOffset.UTC).toLocalDate()
            .plusDays(1).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli()

    /**
     * Epoch day in UTC: two timestamps share a day only if no 00:00 UTC boundary lies between
     * them.
     */
    private fun Long.toUtcDay(): Long =
        Instant.ofEpochMilli(this).atOffset(ZoneOffset.UTC).toLocalDate().toEpochDay()
}
