/*
 * Records when the service last reported itself alive, writing at most once a minute to the shared
 * "health" preferences that HealthNotifier reads to tell that setup has finished.
 */
package org.cyretia.android.health

import android.content.Context
import android.content.SharedPreferences

/** Liveness evidence: the timestamp of the last "alive now" write. */
class Heartbeat(
    private val sp: SharedPreferences,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
) {
    /** Writes "alive now". Coalesced to [INTERVAL_MS].
     *  Returns true iff a beat was written. */
    fun pulse(): Boolean {
        val now = nowMs()
        val last = last()
        // `last > now` = the clock was set backwards: a coalesce window measured against a
        // future timestamp would stay open, so treat it as no window at all.
        if (last <= now && now - last < INTERVAL_MS) return false
        sp.edit().putLong(KEY_LAST, now).apply()
        return true
    }

    /** Epoch ms of the last pulse, or 0 if we have never run. */
    fun last(): Long = sp.getLong(KEY_LAST, 0L)

    companion object {
        /** Minimum spacing between written beats. */
        const val INTERVAL_MS = 60_000L

        fun of(context: Context): Heartbeat = Heartbeat(
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE),
        )

        const val PREFS_NAME = "health"
        private const val KEY_LAST = "lastHeartbeatMs"
    }
}
