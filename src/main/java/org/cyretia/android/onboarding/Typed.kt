/*
 * Holds typed text with optional marks and an optional key.
 */
package org.cyretia.android.onboarding

data class Typed(
    val text: String,
    val marks: List<TextMark> = emptyList(),
    val key: Char? = null,
)
