/*
 * Draws onboarding widgets at absolute offsets: a round send button at a fixed x, and a disc whose
 * logo and tick layers overlap and fade independently by alpha.
 */
package org.cyretia.android.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.cyretia.android.ui.badge.Logo
import org.cyretia.android.ui.overlay.OverlayIcons
import org.cyretia.android.ui.theme.LocalOromoColors

/** Round blue send button with a white paper plane, placed at vertical offset [y]. */
@Composable
private fun SendButton(y: Dp) {
    // Clip comes before background so the fill takes the circle shape.
    Box(
        Modifier.offset(260.dp, y).size(44.dp).clip(CircleShape).background(sendBlue),
        contentAlignment = Alignment.Center,
    ) { PaperPlane(Color.White, 20.dp) }
}

/** Disc at ([x], [y]) showing the logo faded by [icon], then a tick badge faded by [tick]. */
@Composable private fun Disc(y: Dp, icon: Float, tick: Float, x: Dp = 14.dp) {
    val c = LocalOromoColors.current
    // A layer at zero alpha is not composed at all. For example, icon=0.5 and tick=0 draws only
    // the half-faded logo.
    if (icon > 0f) {
        Box(Modifier.offset(x, y).alpha(icon), contentAlignment = Alignment.TopStart) { Logo(26.dp, 19.dp) }
    }
    if (tick > 0f) {
        // Drawn after the logo at the same offset, so the tick badge covers it.
        Box(
            Modifier.offset(x, y).size(26.dp).alpha(tick).clip(CircleShape).background(c.fix),
            contentAlignment = Alignment.Center,
        ) { Icon(OverlayIcons.tickBold, null, Modifier.size(16.dp), tint = Color.White) }
    }
}
