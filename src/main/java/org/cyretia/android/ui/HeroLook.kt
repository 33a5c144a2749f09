package org.cyretia.android.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * How the home screen's hero is drawn for a state: ground and content colors, the ring
 * arc and its color, and an optional badge with its icon.
 */
data class HeroLook(
    val ground: Color,
    val content: Color,
    val arc: RingArc,
    val arcColor: Color,
    /** Fill of the badge, or null when there is no badge. */
    val badge: Color? = null,
    /** Icon drawn in the badge, if any. */
    val badgeIcon: ImageVector? = null,
)
