package org.cyretia.android.health

import android.content.Intent

/** A settings screen to open, with the written steps the user should follow there. */
data class OemTarget(
    val intent: Intent,
    val writtenSteps: String,
    /** True for the app details screen used when no maker screen is available. */
    val isFallback: Boolean = false,
)
