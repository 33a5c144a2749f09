package org.cyretia.android.core

/** A span of text from [start] to [end], end exclusive. */
data class Range(val start: Int, val end: Int) {
    val length: Int get() = end - start
}
