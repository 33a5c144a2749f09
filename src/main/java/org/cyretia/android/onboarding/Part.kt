package org.cyretia.android.onboarding

// One stretch of the film: the time span it plays, the plate shown,
// and what it's talking about.
data class Part(val from: Float, val to: Float, val plate: Plate? = null, val said: Int? = null)
