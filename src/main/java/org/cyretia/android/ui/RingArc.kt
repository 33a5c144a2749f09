/*
 * Names how much of the ring around the home hero's mark is drawn; the sweep is in degrees.
 */
package org.cyretia.android.ui

/** The hero ring's arc, by how far checking is running. */
enum class RingArc(val sweep: Float) {
    /** A closed ring: checking runs. */
    FULL(360f),
    /** An open ring: checking waits for a time to pass. */
    OPEN(270f),
    /** No arc: checking waits for the user. */
    NONE(0f),
}
