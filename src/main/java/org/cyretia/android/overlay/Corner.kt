/*
 * Names the four screen corners with wire strings, left and top flags, and combined gravity bits;
 * for example, BL gives 80 or 3 = 83.
 */
package org.cyretia.android.overlay

/**
 * A screen corner. [wire] is its string name; [Corner.parse] falls back to [DEFAULT] for an
 * unknown or null name.
 */
enum class Corner(val wire: String) {
    TL("tl"), TR("tr"), BL("bl"), BR("br");

    /** True for the two left corners. */
    val isLeft get() = this == TL || this == BL
    val isTop get() = this == TL || this == TR

    /**
     * Gravity flags for this corner: TOP (48) or BOTTOM (80), combined with LEFT (3) or RIGHT (5).
     */
    val gravity get() = (if (isTop) 48 else 80) or (if (isLeft) 3 else 5)

    companion object {
        /** Top-right. */
        val DEFAULT = TR
        // Matching is exact and case-sensitive, so "TL" or null both yield TR.
        fun parse(wire: String?): Corner = entries.firstOrNull { it.wire == wire } ?: DEFAULT
    }
}
