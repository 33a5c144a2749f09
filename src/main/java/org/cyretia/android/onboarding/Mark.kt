package org.cyretia.android.onboarding

// A span from start to end.
data class Mark(val start: Int, val end: Int, val wave: Boolean = false, val fixed: Float = 0f)
