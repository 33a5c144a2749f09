/*
 * Stores the pill's resting position as fractions of its area. It has a comma-separated string
 * form and a parser that accepts only two values, each within 0..1.
 */
package org.cyretia.android.overlay

import kotlin.math.roundToInt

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

/*
 * Converts between pill positions and screen geometry for the overlay. usableArea gives the
 * viewport minus insets, clipped to the target window where one is known. placeAtSpot and
 * placeBesideField turn a stored spot, or a field box, into a top-left Anchor and a Corner,
 * keeping the pill inside that area and above an open keyboard. spotFromDrop goes the other way,
 * turning a dropped pill box into a PillSpot. dismissZoneFor positions the dismiss target near the
 * bottom. The functions hold no state of their own; they take Box, Edges and AnchorMetrics values
 * and return new ones.
 */

/**
 * The usable drop area: the viewport minus insets, clipped to the target's own window
 * where one is known. Falls back to the unclipped area if the clip is empty.
 */
fun usableArea(viewport: Box, insets: Edges, targetWindow: Box?): Box {
    val area = viewport.inset(insets)
    if (targetWindow == null || targetWindow.isEmpty) return area
    // An intersection that leaves nothing, such as a window lying entirely under the insets, is
    // ignored rather than returning an empty area.
    return area.intersect(targetWindow).takeUnless { it.isEmpty } ?: area
}

/**
 * Where to put the pill's top-left corner for a resting [spot].
 *
 * The spot maps to a center; the pill is offset from it by half its height toward the
 * side it rests on, then clamped into the usable area and kept above an open keyboard
 * it would otherwise overlap.
 */
fun placeAtSpot(
    spot: PillSpot,
    viewport: Box,
    keyboard: Box?,
    insets: Edges,
    /** See [usableArea]: the field's window, where one is known. */
    targetWindow: Box? = null,
    m: AnchorMetrics = AnchorMetrics(),
): Anchor {
    val b = usableArea(viewport, insets, targetWindow)
    // Example: an area with left 0 and width 1000, at fx 0.16, gives a center x of 160.
    val targetCenterX = b.left + (spot.fx * b.width).roundToInt()
    val targetCenterY = b.top + (spot.fy * b.height).roundToInt()

    val w = m.width
    val h = m.height
    val desiredX =
        if (spot.onLeft) {
            // The center stays h/2 in from the pill's near end. On the left, center 160 and h 48
            // give x 136. On the right, center 900, h 48 and w 200 give 900 + 24 - 200 = 724.
            targetCenterX - h / 2
        } else {
            targetCenterX + h / 2 - w
        }
    val desiredY = targetCenterY - h / 2

    val minX = b.left + m.edge
    // coerceIn needs max at least min, so in an area narrower than the pill plus margins, the pill
    // pins to minX.
    val maxX = maxOf(minX, b.right - m.edge - w)
    var maxY = b.bottom - m.edge - h
    val minY = b.top + m.edge
    val x = desiredX.coerceIn(minX, maxX)
    val kb = keyboard?.takeUnless { it.isEmpty }
    // A first clamp finds where the pill would sit without the keyboard, so only a keyboard it
    // would actually cover changes the result.
    val atY = desiredY.coerceIn(minY, maxOf(minY, maxY))
    // A keyboard the clamped pill would overlap lowers the floor to just above it.
    if (kb != null && kb.top > b.top && Box(x, atY, x + w, atY + h).intersects(kb)) {
        maxY = minOf(maxY, kb.top - m.edge - h)
    }
    // Example: maxY 1800, keyboard top 1200, edge 16 and h 48 lower the limit to 1136. If that
    // falls below minY, the pill stays at minY.
    val y = desiredY.coerceIn(minY, maxOf(minY, maxY))

    val corner =
        if (spot.fy < 0.5f) {
            if (spot.onLeft) Corner.TL else Corner.TR
        } else if (spot.onLeft) {
            Corner.BL
        } else {
            Corner.BR
        }
    return Anchor(corner, x, y)
}

/**
 * Drop math: turns a dropped pill box into fractions of [area]. The side is decided
 * by the box's center; the spot is the center of the pill's disc on that side.
 */
fun spotFromDrop(
    x: Int,
    y: Int,
    w: Int,
    h: Int,
    size: Int,
    area: Box,
): PillSpot {
    // Dock by center, not left edge, so "dropped on the right half" and "rests on the
    // right" agree.
    val centerX = x + w / 2
    // Example: for an area spanning 0..1000, a box at x 480 with w 200 has center 580, so it docks
    // right and the spot uses the right-end disc.
    val onLeft = centerX < area.left + area.width / 2
    val pillCenterX = if (onLeft) x + size / 2 else x + w - size / 2
    val pillCenterY = y + h / 2
    return PillSpot(
        fx = fraction(pillCenterX, area.left, area.width),
        fy = fraction(pillCenterY, area.top, area.height),
    )
}

/** [v]'s position along a span as a 0..1 fraction, never outside it. */
private fun fraction(
    v: Int,
    from: Int,
    span: Int,
): Float = if (span <= 0) 0.5f else ((v - from).toFloat() / span).coerceIn(0f, 1f)

/** Moves the spot to the top corner on its own side. */
fun snapToEdge(spot: PillSpot): PillSpot =
    PillSpot(
        fx = if (spot.onLeft) 0f else 1f,
        fy = 0f,
    )

/**
 * Where the dismiss zone sits: horizontally centered, [margin] above the bottom of
 * the usable area or the top of an open keyboard, whichever applies.
 */
fun dismissZoneFor(
    viewport: Box,
    insets: Edges,
    keyboard: Box?,
    target: Int,
    margin: Int,
    /** Armed radius of the zone. */
    radius: Int,
): DismissZone {
    val b = viewport.inset(insets)
    // An empty keyboard, or one whose top lies outside the inset area, is dropped, which leaves
    // the zone above the area's bottom.
    val kb =
        keyboard?.takeUnless { it.isEmpty || it.top <= b.top || it.top >= b.bottom }
    val bottom = kb?.top ?: b.bottom
    // The zone's y is its center: with bottom 2000, margin 32 and target 64, it is 2000 - 32 - 32
    // = 1936.
    return DismissZone(
        cx = b.left + b.width / 2,
        cy = bottom - margin - target / 2,
        radius = radius,
    )
}

/**
 * Where the pill rests relative to [field]: in the left or right column, above or
 * below the field, inside the usable band and above an open keyboard.
 */
fun placeBesideField(
    field: Box,
    viewport: Box,
    keyboard: Box?,
    insets: Edges,
    /** See [usableArea]: the field's window, where one is known. */
    targetWindow: Box? = null,
    m: AnchorMetrics = AnchorMetrics(),
    /** Rest in the left column instead of the right one. */
    left: Boolean = false,
    /**
     * Which side of the field to try first. `null` picks above when the field's center
     * is in the lower half of the band, below otherwise.
     */
    above: Boolean? = null,
): Anchor {
    val b = usableArea(viewport, insets, targetWindow)
    val w = m.width
    val h = m.height

    // Only a keyboard whose top lies inside the usable area limits the band.
    val kb = keyboard?.takeUnless { it.isEmpty || it.top <= b.top || it.top >= b.bottom }
    val top = b.top + m.edge
    // maxOf guarantees room for at least one pill height below top, even when a tall keyboard
    // pushes the bottom up.
    val bottom = maxOf(top + h, (kb?.top ?: b.bottom) - m.edge)

    var x = b.left + m.edge
    // The right column takes the right-most fit, but never goes left of the left margin when the
    // area is narrow.
    if (!left) x = maxOf(x, b.right - m.edge - w)

    val y =
        if (field.isEmpty) {
            // No geometry (e.g. in-app editor) — fall back to vertically centered in the band.
            (top + bottom - h) / 2
        } else {
            val aboveY: Int = field.top - m.gap - h
            val belowY: Int = field.bottom + m.gap
            // Example: a band from 100 to 1900 has its middle at 1000, so a field centered at 1400
            // tries above first.
            val hang =
                above ?: ((field.top + field.bottom) / 2 >= (top + bottom) / 2)
            // Try the preferred side, then the other. Clean = fully inside the usable band.
            // If neither fits, pin just above the field's bottom, within the band.
            fun clean(y: Int): Boolean = y in top..(bottom - h)
            val (first, second) = if (hang) aboveY to belowY else belowY to aboveY
            if (clean(first)) {
                first
            } else if (clean(second)) {
                second
            } else {
                (minOf(field.bottom - m.edge, bottom) - h).coerceIn(top, bottom - h)
            }
        }

    // The corner compares the final pill center with the inset area's midline, not with the field
    // or the keyboard-limited band.
    val upper = (y + h / 2) < (b.top + b.bottom) / 2
    val corner =
        if (upper) {
            if (left) Corner.TL else Corner.TR
        } else if (left) {
            Corner.BL
        } else {
            Corner.BR
        }
    return Anchor(corner, x, y)
}
