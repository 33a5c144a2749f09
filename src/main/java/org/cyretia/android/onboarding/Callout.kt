package org.cyretia.android.onboarding

/** A callout's ring spot, its hole spots, whether it is round, and its padding. */
data class Callout(
    val ring: Spot?,
    val holes: List<Spot>,
    val round: Boolean = false,
    val pad: Float = 5f,
)
