/*
 * Keeps the latest HealthSnapshot in the shared "health" preferences and rebuilds it on read. save
 * stamps the write time separately, so lastCheckedAtMs tells when the snapshot was taken.
 */
package org.cyretia.android.health

import android.content.Context
import android.content.SharedPreferences

/** Persists the last health check together with the time it was saved. */
class HealthStore(private val sp: SharedPreferences) {
    fun save(snapshot: HealthSnapshot) {
        // The stamp is wall-clock time at save, not the heartbeat time; a null reason goes through
        // putString(null), which removes the key, so last reads it back as null.
        sp.edit()
            .putString(KEY_STATE, snapshot.state.name)
            .putLong(KEY_AT, System.currentTimeMillis())
            .putLong(KEY_BEAT, snapshot.lastHeartbeatMs)
            .putString(KEY_REASON, snapshot.reason)
            .apply()
    }

    /** The persisted snapshot, or null when a check has never run. A persisted state name we
     *  do not recognise is null, not a crash. */
    fun last(): HealthSnapshot? {
        val name = sp.getString(KEY_STATE, null) ?: return null
        // Matching by name keeps stored values valid if entries are reordered, but not if one is
        // renamed.
        val state = HealthState.entries.firstOrNull { it.name == name } ?: return null
        return HealthSnapshot(
            state = state,
            lastHeartbeatMs = sp.getLong(KEY_BEAT, 0L),
            reason = sp.getString(KEY_REASON, null),
        )
    }

    /** When the stored snapshot was written; 0 = a check has never run. */
    fun lastCheckedAtMs(): Long = sp.getLong(KEY_AT, 0L)

    companion object {
        fun of(context: Context): HealthStore = HealthStore(
            context.getSharedPreferences(HealthNotifier.PREFS_NAME, Context.MODE_PRIVATE),
        )

        private const val KEY_STATE = "lastState"
        private const val KEY_AT = "lastStateAtMs"
        private const val KEY_BEAT = "lastStateHeartbeatMs"
        private const val KEY_REASON = "lastStateReason"
    }
}
