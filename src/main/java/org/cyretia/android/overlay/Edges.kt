/*
 * Immutable per-side integer margins that default to zero, so callers name only the sides they
 * set.
 */
package org.cyretia.android.overlay

/**
 * Margins on each side of the container; [Edges.NONE] is zero on every side.
 */
data class Edges(
    val left: Int = 0,
    val top: Int = 0,
    val right: Int = 0,
    val bottom: Int = 0,
) {
    companion object {
        /**
         * All edges zero.
         */
        val NONE = Edges(0, 0, 0, 0)
    }
}
