/*
 * Beat times for the closing scene: PILL_IN, TAP, TINT_OUT and LOOP run in that order.
 */
package org.cyretia.android.onboarding

// Beat times of the closing scene's script.
object Ready {
    const val PILL_IN = 1.0f
    const val TINT_OUT = 4.9f
    const val TAP = 3.4f
    const val LOOP = 6.4f
}
