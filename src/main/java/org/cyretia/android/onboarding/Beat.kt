package org.cyretia.android.onboarding

/** One timed step of a demo card: the plate it shows, its grounds and its callout. */
class Beat(
    val plate: Plate,
    val a: Float,
    val b: Float,
    val grounds: List<Ground>,
    val size: Float,
    val top: Float? = null,
    val bottom: Float? = null,
    val dim: Float = 0f,
    val shake: Boolean = false,
    ring: Float? = null,
    /** Defaults to [b]. */
    val end: Float = b,
    /** Builds the callout; null when the beat has none. */
    val callout: ((Float) -> Callout)? = null,
) {
    /** The given ring, else [a]. */
    val ring: Float = ring ?: a
}
