/*
 * Hit-tests a point against a circle, and a point exactly on the boundary counts as inside.
 */
package org.cyretia.android.overlay

/** Circle of [radius] px around ([cx], [cy]); [contains] tests whether a point lies in it. */
data class DismissZone(val cx: Int, val cy: Int, val radius: Int) {
    fun contains(x: Int, y: Int): Boolean {
        // Widening to Long keeps the squared distances from overflowing Int when points are far
        // apart.
        val dx = (x - cx).toLong()
        val dy = (y - cy).toLong()
        return dx * dx + dy * dy <= radius.toLong() * radius
    }
}
