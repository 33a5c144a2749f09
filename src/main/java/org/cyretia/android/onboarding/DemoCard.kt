/*
 * Fixes each card's timing: TAP loops every 12.5 seconds, REVIEW every 17.2 and APPS every 5.5.
 */
package org.cyretia.android.onboarding

/** The demo cards, each with its loop length in milliseconds and its still value. */
enum class DemoCard(val loopMs: Int, val still: Float) {
    TAP(TAP_LOOP_MS, 0.368f),
    REVIEW(REVIEW_LOOP_MS, 0.3837209f),
    APPS(5_500, 0.100f),
}
