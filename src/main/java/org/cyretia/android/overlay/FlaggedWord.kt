package org.cyretia.android.overlay

import org.cyretia.android.net.WordStatus
import org.cyretia.android.policy.ContextWindow

/** One word the check flagged. */
data class FlaggedWord(
    val word: String,
    val norm: String,
    val start: Int,
    val end: Int,
    val status: WordStatus,
    val context: ContextWindow,
)
