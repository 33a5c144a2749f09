package org.cyretia.android.onboarding

// A finger tap: where it starts, where it ends, when it lands, and its spot.
internal class FingerTap(
    val from: Float,
    val until: Float,
    val at: Float,
    val spot: Spot,
)
