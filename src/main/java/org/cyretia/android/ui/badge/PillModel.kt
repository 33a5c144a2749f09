/*
 * Carries what one badge pill shows: its state, issue count, category, flagged word and fix, plus
 * flags for a just-applied fix, mirrored layout and failure.
 */
package org.cyretia.android.ui.badge

import org.cyretia.android.overlay.BadgeState
import org.cyretia.android.overlay.FailureKind

/**
 * With only state given, issues stays 0, so expanded is false.
 */
data class PillModel(
    val state: BadgeState,
    val issues: Int = 0,
    val category: String = "",
    val word: String? = null,
    val fix: String? = null,
    val justApplied: Boolean = false,
    val mirrored: Boolean = false,
    val failure: FailureKind? = null,
) {
    /** Expanded only for a still-unfixed issue (never after apply or when clean). */
    val expanded: Boolean
        get() = !justApplied && issues > 0 && (state == BadgeState.ISSUES || state == BadgeState.UNKNOWN)
}
