package org.cyretia.android.onboarding

import androidx.compose.ui.geometry.Offset

// A square's centre, size, corner radius and opacity.
data class Iris(val center: Offset, val size: Float, val corner: Float, val alpha: Float)
