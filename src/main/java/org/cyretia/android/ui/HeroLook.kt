package org.cyretia.android.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import org.cyretia.android.ui.theme.OromoColors
import org.cyretia.android.ui.theme.OromoIcons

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

/**
 * The hero's look for [state], from the palette [c]: green and a closed ring while checking,
 * the warning colours and an open ring while it waits for a time, the error colours while the
 * service is off, the gold of an update, and a plain ground while agreement is needed.
 */
fun heroLook(c: OromoColors, state: HomeState): HeroLook = when (state) {
    HomeState.ON -> HeroLook(c.accentSoft, c.onAccentSoft, RingArc.FULL, c.accentStrong, c.accentStrong, OromoIcons.check)
    HomeState.PAUSED, HomeState.SERVER_PAUSED ->
        HeroLook(c.warnSoft, c.ink, RingArc.OPEN, c.warn, c.warn, OromoIcons.pause)
    HomeState.LIMIT -> HeroLook(c.warnSoft, c.ink, RingArc.OPEN, c.warn, c.warn, OromoIcons.schedule)
    HomeState.OFF_STOPPED, HomeState.OFF_DISABLED ->
        HeroLook(c.errorSoft, c.ink, RingArc.NONE, c.error, c.error, OromoIcons.powerSettingsNew)
    HomeState.UPDATE -> HeroLook(c.secondarySoft, c.onSecondarySoft, RingArc.NONE, c.secondary, c.secondary, OromoIcons.Download)
    // Agreement is asked for, not a fault: no badge.
    HomeState.AGREE_FIRST, HomeState.AGREE_AGAIN -> HeroLook(c.surfaceContainer, c.ink, RingArc.NONE, c.outline)
}
