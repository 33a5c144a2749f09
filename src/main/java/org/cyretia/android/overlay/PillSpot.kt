/*
 * Stores the pill's resting position as fractions of its area. It has a comma-separated string
 * form and a parser that accepts only two values, each within 0..1.
 */
package org.cyretia.android.overlay

/**
 * Where the pill rests, as a fraction of the area it was dropped in.
 *
 * [fx]/[fy] of 0 is the area's left/top edge, 1 its right/bottom.
 */
data class PillSpot(val fx: Float, val fy: Float) {
    /** Which way the card should read against this spot. */
    val onLeft: Boolean get() = fx < 0.5f

    /** The stored form: `"0.16,0.52"`. */
    val wire: String get() = "$fx,$fy"

    companion object {
        /**
         * Parses and validates a stored spot: exactly two numbers, each in 0..1.
         * Anything else yields null.
         */
        fun parse(wire: String?): PillSpot? {
            if (wire == null) return null
            val parts = wire.split(',')
            // Example: "0.2,0.3,0.4" splits into three parts and is rejected, as is a lone "0.5".
            if (parts.size != 2) return null
            val fx = parts[0].toFloatOrNull() ?: return null
            val fy = parts[1].toFloatOrNull() ?: return null
            // Example: "0.16,0.52" passes, but "1.2,0.5" fails here on the range check.
            if (fx !in 0f..1f || fy !in 0f..1f) return null
            return PillSpot(fx, fy)
        }

        /** The spot a settings corner implies: same side, same topness. */
        fun of(corner: Corner): PillSpot =
            PillSpot(
                fx = if (corner.isLeft) 0f else 1f,
                fy = if (corner.isTop) 0f else 1f,
            )
    }
}
