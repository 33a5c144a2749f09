/*
 * Fixed timing marks, in seconds, for placing each event within one film loop of LOOP seconds.
 */
package org.cyretia.android.onboarding

/** Timing marks of the film loop, in seconds from its start ([LOOP_MS] in milliseconds). */
private object Clip {
    const val LOOP = 10.4f
    const val STILL = 4.6f

    /** The loop in milliseconds. */
    const val LOOP_MS = 10400

    const val DLG_IN = 5.3f
    const val DLG_OUT = 7.45f

    const val TAP_DL = 1.8f
    const val TAP_APP = 3.6f
    const val TAP_SW = 5.0f
    const val TAP_ALLOW = 7.2f

    const val TO_B = 2.2f
    const val TO_C = 4.0f

    const val ON = 7.6f
}
