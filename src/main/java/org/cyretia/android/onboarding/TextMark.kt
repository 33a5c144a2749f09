package org.cyretia.android.onboarding

// One marked span of text: [start] and [end] offsets into the text,
// the kind of mark, and whether it fades.
data class TextMark(val start: Int, val end: Int, val kind: MarkKind, val fades: Boolean = false)
