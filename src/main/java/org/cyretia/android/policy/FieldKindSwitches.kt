/*
 * Keeps per-kind on/off state in one string-set preference that holds only the disabled wire
 * names. Every call reads the preference afresh, so there is no cached state to keep in sync.
 */
package org.cyretia.android.policy

import android.content.SharedPreferences

/**
 * Per-field-TYPE fallback kill switches: each field type can be turned off
 * individually while the fallback otherwise stays intact.
 *
 * Stored as the set of [FieldKind.wire] names with the switch OFF, so every
 * field type defaults to enabled — including any added later, and a fresh
 * install needs no seeding. Unknown stored names are ignored.
 */
class FieldKindSwitches(private val sp: SharedPreferences) {

    /**
     * Kinds are compared by wire string, so stored names that match no kind never affect a result.
     */
    fun isEnabled(kind: FieldKind): Boolean = kind.wire !in off()

    fun turnOff(kind: FieldKind) {
        // The plus builds a new set rather than changing the one returned by prefs; turning off an
        // already-off kind rewrites the same contents.
        sp.edit().putStringSet(PREF_KEY, off() + kind.wire).apply()
    }

    fun turnOn(kind: FieldKind) {
        sp.edit().putStringSet(PREF_KEY, off() - kind.wire).apply()
    }

    private fun off(): Set<String> = sp.getStringSet(PREF_KEY, null) ?: emptySet()

    companion object {
        const val PREF_KEY = "fieldTypes.off"
    }
}
