/*
 * Float helpers for timed animation: pr turns a time into 0..1 progress within a window, the
 * easing curves reshape that progress, lerp maps it onto a value range, and win multiplies a
 * rising and a falling progress to fade in and then out.
 */
package org.cyretia.android.onboarding

import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/** Progress of [t] through [a]..[b], clamped to 0..1. */
fun pr(t: Float, a: Float, b: Float): Float = ((t - a) / (b - a)).coerceIn(0f, 1f)

fun lerp(a: Float, b: Float, k: Float): Float = a + (b - a) * k

/** Linear easing. */
fun lin(x: Float): Float = x

/** Cubic ease-out. */
fun eo(x: Float): Float = 1f - (1f - x).pow(3)

/** Cubic ease-in. */
fun ei(x: Float): Float = x * x * x

/** Cubic ease-in-out. */
fun eio(x: Float): Float = if (x < 0.5f) 4f * x * x * x else 1f - (-2f * x + 2f).pow(3) / 2f

/** Back ease-out: overshoots slightly before settling at 1. */
fun bo(x: Float): Float {
    val overshoot = 1.70158f
    val scale = overshoot + 1f
    // At x = 0 this gives 1 − 2.70158 + 1.70158 = 0, and at x = 1 it gives 1, matching the other
    // curves' endpoints.
    return 1f + scale * (x - 1f).pow(3) + overshoot * (x - 1f).pow(2)
}

/** Clamps [v] to [a]..[b]. */
fun cl(v: Float, a: Float = 0f, b: Float = 1f): Float = min(max(v, a), b)

/** Rises from 0 to 1 over [a]..[b] and falls back to 0 over [c]..[d]. */
fun win(t: Float, a: Float, b: Float, c: Float, d: Float): Float = pr(t, a, b) * (1f - pr(t, c, d))
