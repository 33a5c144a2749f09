/*
 * Beat times for the tap scene. Every other beat falls before LOOP at 12.5, with TYPE0 at 0.5 the
 * earliest.
 */
package org.cyretia.android.onboarding

object Tap {
    const val PILL_IN = 3.2f
    const val WAVE = 3.0f
    const val TYPE0 = 0.5f
    const val TYPE1 = 2.9f
    const val TINT_OUT = 7.0f
    const val SEND = 8.2f
    const val REPLY = 9.4f
    const val FIX = 5.6f
    const val LOOP = 12.5f
}
