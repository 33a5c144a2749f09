/*
 * Holds one reading of the saved consent fields and derives its ConsentState by comparing the
 * stored version with the current one.
 */
package org.cyretia.android.onboarding

/** A point-in-time reading of the saved state, with the state already rolled up. */
data class ConsentSnapshot(
    val storedVersion: Int,
    val currentVersion: Int,
    val acceptedAtMs: Long,
) {
    val state =
        when {
            // Checked first, so NO_CONSENT reads as PENDING even if currentVersion were 0.
            storedVersion == NO_CONSENT -> ConsentState.PENDING
            storedVersion == currentVersion -> ConsentState.OK
            else -> ConsentState.OUTDATED
        }
}
