package org.cyretia.android.overlay

/** The word with its surrounding text. */
data class Snippet(
    val before: String,
    val word: String,
    val after: String,
    val cutBefore: Boolean,
    val cutAfter: Boolean,
)
