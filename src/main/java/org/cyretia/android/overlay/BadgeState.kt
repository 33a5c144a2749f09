/*
 * Maps a CheckResult onto one badge state through checks tried in a fixed priority order. Pause
 * wins over failure, and failure wins over word results. Among word results, any error or warning
 * outranks unknown words, which in turn outrank tokens still pending. The shown code always picks
 * exactly one state, and CLEAN is the final fallback.
 */
package org.cyretia.android.overlay

import org.cyretia.android.net.CheckResult
import org.cyretia.android.net.WordStatus

/**
 * The badge's states, derived from a [CheckResult]. Kept as a pure function here so it
 * is unit-testable without a view.
 */
enum class BadgeState {
    /** No words flagged. */
    CLEAN,

    /** At least one error/warn-level word. */
    ISSUES,

    /** Nothing flagged but words unknown to the lexicon (so not vouched for). */
    UNKNOWN,

    /** The checker could not be reached (offline / unavailable). */
    OFFLINE,

    /** Checking is paused. */
    PAUSED,

    /** A check is still in flight. */
    CHECKING;

    companion object {
        /** Derive the badge state to show for [r]. */
        fun of(r: CheckResult): BadgeState = when {
            r.pause != null -> PAUSED
            r.failure != null -> OFFLINE
            r.perWord.isEmpty() ->
                // Nothing validated: tokens still pending in `unchecked` mean we're
                // mid-check, otherwise the text is clean.
                if (r.unchecked.isNotEmpty()) CHECKING else CLEAN
            // This check comes before the pending-token check, so a partial result that already
            // holds an error shows ISSUES while checking continues.
            r.count(WordStatus.ERROR) > 0 || r.count(WordStatus.WARN) > 0 -> ISSUES
            r.count(WordStatus.UNKNOWN) > 0 -> UNKNOWN
            r.unchecked.isNotEmpty() -> CHECKING
            else -> CLEAN
        }

        /** How many words in [r] are flagged. */
        fun issueCount(r: CheckResult): Int =
            r.perWord.values.count { it.isFlagged }
    }
}
