/*
 * Works out where the floating pill parks beside a text field and which side its detail popup
 * opens on. chooseAnchor shrinks the usable area by the edge margin and tests candidate boxes
 * against that area, a gap-grown copy of the field and the keyboard. It tries the current corner
 * first, then the nearest free corner, and finally falls back to a clamped spot inside the field
 * or the area above the keyboard. popupBelow is independent and uses only the boxes it is given.
 */
package org.cyretia.android.overlay

import kotlin.math.max

/** A chosen pill parking slot: a [corner] and the pill's top-left `(x, y)`. */
data class Anchor(val corner: Corner, val x: Int, val y: Int) {
    val gravity: Int get() = corner.gravity
}

/**
 * Choose where to park the pill beside [field] without covering it or the software
 * [keyboard].
 *
 * The [currentAnchor] corner (or [Corner.DEFAULT]) wins when it has a free slot;
 * otherwise the free corner slot nearest to it is taken. When no corner is free, the
 * pill goes inside the field (if it fits there) or inside the usable area, kept above
 * the keyboard.
 *
 * A slot fits when it lies inside the usable area, keeps [AnchorMetrics.gap] clear
 * of [field], and does not overlap the keyboard.
 */
fun chooseAnchor(
    field: Box,
    viewport: Box,
    keyboard: Box?,
    insets: Edges,
    currentAnchor: Corner?,
    // Frame of the pill's target window, used together with viewport and insets to
    // work out the usable area.
    targetWindow: Box? = null,
    m: AnchorMetrics = AnchorMetrics(),
): Anchor {
    // The usable area, shrunk by the edge margin on every side.
    val usable = usableArea(viewport, insets, targetWindow).inset(Edges(m.edge, m.edge, m.edge, m.edge))
    // A candidate box that touches keepOut would sit closer than gap to the field, so fits rejects
    // it.
    val keepOut = field.outset(m.gap)
    // An empty keyboard box is treated as no keyboard, so a hidden keyboard blocks nothing.
    val kb = keyboard?.takeUnless(Box::isEmpty)
    val w = m.width
    val h = m.height

    fun fits(b: Box): Boolean =
        usable.contains(b) && !b.intersects(keepOut) && (kb == null || !b.intersects(kb))

    // Try the slot beside the field first, then the one above/below it. Returns null
    // when neither fits.
    fun slot(c: Corner): Anchor? {
        val outer = c.isLeft
        // Left corners put the pill left of the field and right corners put it right of the field;
        // with field.left 100, gap 8 and width 28, sx is 64.
        val sx = if (outer) field.left - m.gap - w else field.right + m.gap
        // maxOf keeps the coerceIn range valid when the usable area is shorter than the pill,
        // because coerceIn throws when its minimum exceeds its maximum.
        val sy = (if (c.isTop) field.top else field.bottom - h).coerceIn(usable.top, maxOf(usable.top, usable.bottom - h))
        if (fits(Box(sx, sy, sx + w, sy + h))) return Anchor(c, sx, sy)
        // Second try places the pill above the field for top corners or below it for bottom
        // corners, aligned with the field's matching edge.
        val ey = if (c.isTop) field.top - m.gap - h else field.bottom + m.gap
        val ex = (if (outer) field.left else field.right - w).coerceIn(usable.left, maxOf(usable.left, usable.right - w))
        if (fits(Box(ex, ey, ex + w, ey + h))) return Anchor(c, ex, ey)
        return null
    }

    val current = currentAnchor ?: Corner.DEFAULT
    // Staying on the current corner while it still fits keeps the pill from hopping between
    // corners.
    slot(current)?.let { return it }

    // Take the free corner closest to the current one.
    val (px, py) = field.corner(current)
    Corner.entries.filter { it != current }
        .mapNotNull { slot(it) }
        .minByOrNull { p ->
            val (x, y) = field.corner(p.corner)
            // Distance is measured between the field's corner points, not between slots; with a
            // 200 by 50 field, a side neighbour scores 40000 and a vertical neighbour 2500, so the
            // vertical neighbour wins.
            sq(x - px) + sq(y - py)
        }
        ?.let { return it }

    // Last resort: no corner is free. Keep the pill inside the usable area and above
    // the keyboard, and inside the field (inset by the edge margin) when it fits there.
    val realBottom = if (kb != null && kb.top > usable.top) minOf(usable.bottom, kb.top - m.edge) else usable.bottom
    // maxOf stops the box inverting when the keyboard reaches up to the usable top.
    val bounded = Box(usable.left, usable.top, usable.right, maxOf(usable.top, realBottom))
    val fieldRegion = field.inset(Edges(m.edge, m.edge, m.edge, m.edge))
    val region = bounded.intersect(fieldRegion)
    // The field region is used only when the whole pill fits inside it.
    val r = if (region.width >= w && region.height >= h) region else bounded
    // Align the pill with the matching corner of the region.
    val ax = if (current.isLeft) r.left else max(r.left, r.right - w)
    val ay = if (current.isTop) r.top else max(r.top, r.bottom - h)
    return Anchor(current, ax, ay)
}

/**
 * Squaring as Long avoids Int overflow for large coordinate differences.
 */
private fun sq(n: Int): Long = n.toLong() * n

/**
 * Whether the detail popup should open below [pill].
 *
 * The popup opens on the side away from [field] (with no field, it prefers above while
 * the pill is in the top half of [viewport]), unless only the other side has room for
 * [popupHeight].
 */
fun popupBelow(pill: Box, field: Box?, viewport: Box, popupHeight: Int): Boolean {
    val mid = (pill.top + pill.bottom) / 2
    val viewportMid = (viewport.top + viewport.bottom) / 2
    val fieldBelow = if (field != null) (field.top + field.bottom) / 2 >= mid else mid < viewportMid
    val roomAbove = pill.top - viewport.top >= popupHeight
    val roomBelow = viewport.bottom - pill.bottom >= popupHeight
    // When neither side has room, the result stays on the side away from the field.
    return if (fieldBelow) roomBelow && !roomAbove else roomBelow || !roomAbove
}
