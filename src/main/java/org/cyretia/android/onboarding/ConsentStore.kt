/*
 * Keeps the accepted terms version and its acceptance time in SharedPreferences. accept writes
 * both keys, reset removes both, and isAccepted and snapshot read the stored version back and
 * compare it with currentVersion.
 */
package org.cyretia.android.onboarding

import android.content.Context
import android.content.SharedPreferences

/** The stored version when no consent is on file. */
const val NO_CONSENT = 0

/**
 * What you agreed to, and what version of it, persisted in plain SharedPreferences.
 * A cleared data dir puts back PENDING: you are asked again rather than inferred into consent.
 */
class ConsentStore(private val sp: SharedPreferences, val currentVersion: Int = CURRENT_VERSION) {

    /**
     * Only an exact match counts: with currentVersion 5, a stored 4 returns false.
     */
    fun isAccepted(): Boolean = sp.getInt(KEY_VERSION, NO_CONSENT) == currentVersion

    fun accept() {
        // Both keys go through one editor, and apply() saves them together without blocking the
        // caller.
        sp.edit()
            .putInt(KEY_VERSION, currentVersion)
            .putLong(KEY_ACCEPTED_AT, System.currentTimeMillis())
            .apply()
    }

    /** Back to PENDING. */
    fun reset() {
        sp.edit().remove(KEY_VERSION).remove(KEY_ACCEPTED_AT).apply()
    }

    /** The stored version, the current version and the acceptance time. */
    fun snapshot(): ConsentSnapshot = ConsentSnapshot(
        storedVersion = sp.getInt(KEY_VERSION, NO_CONSENT),
        currentVersion = currentVersion,
        acceptedAtMs = sp.getLong(KEY_ACCEPTED_AT, 0L),
    )

    companion object {
        // Raising this makes every older stored version read as OUTDATED and makes isAccepted
        // false, so users are asked again.
        const val CURRENT_VERSION = 5

        const val METER_KEY_VERSION = 4

        const val PREFS_NAME = "consent"
        private const val KEY_VERSION = "consentVersion"
        private const val KEY_ACCEPTED_AT = "consentAcceptedAtMs"

        fun of(context: Context): ConsentStore =
            ConsentStore(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE))
    }
}
