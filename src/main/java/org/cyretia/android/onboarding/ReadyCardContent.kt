/*
 * Picks a scene time in seconds and hands it to ReadyScene.
 */
package org.cyretia.android.onboarding

import androidx.compose.runtime.Composable
import org.cyretia.android.ui.badge.motionEnabled

/** The ready card's scene. */
@Composable
private fun ReadyCardContent(playing: Boolean) {
    // While playing, loop over a 6.4 s clock; otherwise show a fixed frame.
    val t = if (playing && motionEnabled()) clock(6_400) * 6.4f else 2.4f
    // With motion disabled, the scene stays frozen at 2.4 even while playing.
    ReadyScene(t)
}
