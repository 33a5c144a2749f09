/*
 * Counts corrections committed today in the given time zone, plus a running unsent total, both in
 * one preferences file. today reads the stored "day:count" string. record reads the old values and
 * writes both keys in one edit.
 */
package org.cyretia.android.policy

import android.content.SharedPreferences
import java.time.Instant
import java.time.ZoneId

/**
 * On-device count of today's committed corrections.
 * Stores `"<epoch-day>:<count>"`; resets on day change. Also keeps a running
 * unsent count, capped at 100 000.
 */
object FixCounter {
    const val KEY = "fixes.today"
    const val UNSENT_KEY = "fixes.unsent"

    fun today(prefs: SharedPreferences, nowMs: Long = System.currentTimeMillis(), zone: ZoneId = ZoneId.systemDefault()): Int {
        // A missing value, or one that does not split into exactly two parts, reads as zero.
        val parts = prefs.getString(KEY, null)?.split(':')?.takeIf { it.size == 2 } ?: return 0
        val (day, count) = parts
        // A count stored on another day, or an unparsable part, also reads as zero.
        return if (day.toLongOrNull() == dayOf(nowMs, zone)) count.toIntOrNull() ?: 0 else 0
    }

    fun record(prefs: SharedPreferences, nowMs: Long = System.currentTimeMillis(), zone: ZoneId = ZoneId.systemDefault()) {
        val day = dayOf(nowMs, zone)
        // A stored "D:4" on day D becomes "D:5"; on day D+1 today returns 0, so it becomes
        // "D+1:1".
        prefs.edit()
            .putString(KEY, "$day:${today(prefs, nowMs, zone) + 1}")
            .putInt(UNSENT_KEY, (prefs.getInt(UNSENT_KEY, 0) + 1).coerceAtMost(100_000))
            .apply()
    }

    /**
     * The zone sets where midnight falls, so the same instant can fall on different days in
     * different zones.
     */
    private fun dayOf(ms: Long, zone: ZoneId) = Instant.ofEpochMilli(ms).atZone(zone).toLocalDate().toEpochDay()
}
