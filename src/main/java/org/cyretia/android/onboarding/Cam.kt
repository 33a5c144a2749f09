package org.cyretia.android.onboarding

import androidx.compose.ui.geometry.Offset

/** The camera: an offset ([x], [y]), a scale ([s]) and the values [alpha] and [radius]. */
data class Cam(
    val x: Float = 0f,
    val y: Float = 0f,
    val s: Float = 1f,
    val alpha: Float = 1f,
    val radius: Float = 0f,
) {
    /** This camera carried [k] of the way to [b]. */
    fun mix(b: Cam, k: Float) = Cam(lerp(x, b.x, k), lerp(y, b.y, k), lerp(s, b.s, k), lerp(alpha, b.alpha, k), lerp(radius, b.radius, k))

    /** Where a point of the plate lands on the stage: scaled by [s], then offset by [x] and [y]. */
    fun map(p: Offset): Offset = Offset(x + p.x * s, y + p.y * s)
}
