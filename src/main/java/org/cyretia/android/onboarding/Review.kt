/*
 * Beat times for the review scene, not declared in time order. TYPE0 at 0.3 is the earliest and
 * LOOP at 17.2 the latest.
 */
package org.cyretia.android.onboarding

// Beat times of the review scene's script.
object Review {
    const val PILL_IN = 2.5f
    const val TINT = 2.0f
    const val TYPE0 = 0.3f
    const val TYPE1 = 2.3f
    const val APPLIED = 0.6f
    const val COUNT = 5.0f
    const val FIX1 = 8.4f
    const val FIX2 = 12.2f
    const val SHUT = 15.9f
    const val OPEN = 5.05f
    const val LOOP = 17.2f

    // The drawer's top edge
    const val DRAWER_TOP = 119f
}
