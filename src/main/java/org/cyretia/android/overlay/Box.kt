/*
 * Models a half-open pixel rectangle and derives its size, overlap, containment, insets, outsets
 * and corners from its four edges; each operation returns a new Box.
 */
package org.cyretia.android.overlay

/** Half-open screen rect in px. */
data class Box(val left: Int, val top: Int, val right: Int, val bottom: Int) {
    val width get() = right - left
    val height get() = bottom - top
    val isEmpty get() = right <= left || bottom <= top

    /**
     * Strict comparisons mean boxes that only share an edge, such as (0,0,10,10) and (10,0,20,10),
     * do not intersect.
     */
    fun intersects(o: Box) = left < o.right && o.left < right && top < o.bottom && o.top < bottom
    fun contains(o: Box) = o.left >= left && o.top >= top && o.right <= right && o.bottom <= bottom

    fun inset(e: Edges) = Box(left + e.left, top + e.top, right - e.right, bottom - e.bottom)

    /** Uniform expansion. Positive grows, negative shrinks. */
    fun outset(d: Int) = Box(left - d, top - d, right + d, bottom + d)

    /**
     * Disjoint boxes give an empty result, so check isEmpty before using it.
     */
    fun intersect(o: Box) =
        Box(maxOf(left, o.left), maxOf(top, o.top), minOf(right, o.right), minOf(bottom, o.bottom))

    /** The (x, y) coordinates of corner [c] of this box. */
    fun corner(c: Corner): Pair<Int, Int> = (if (c.isLeft) left else right) to (if (c.isTop) top else bottom)

    companion object {
        fun of(x: Int, y: Int, size: Int) = Box(x, y, x + size, y + size)
    }
}
