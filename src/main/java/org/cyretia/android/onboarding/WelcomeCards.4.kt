/*
 * Draws two animated pieces of an onboarding demo: a sample mistake pill that pops in and fades
 * out at a given height, and a fingertip marker that presses and rings at scripted tap times. Both
 * are driven each frame by progress values from the caller and hold no state of their own.
 */
package org.cyretia.android.onboarding

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.cyretia.android.R
import org.cyretia.android.overlay.BadgeState
import org.cyretia.android.ui.badge.Pill
import org.cyretia.android.ui.badge.PillModel
import org.cyretia.android.ui.theme.LocalOromoColors

val WAJIN_FIXES = listOf("wajjin", "waan", "waliin", "wajjiin", "walin")
val BARACHUN_FIXES = listOf("barachuun", "barachuu", "barachuuf", "baraarun", "baqachuun")

@Composable
private fun BoxPill(top: Dp, inP: Float, out: Float) {
    // Nothing is composed before entry starts or once exit is complete, so inP = 0 or out = 1
    // leaves the slot empty.
    if (inP <= 0f || out >= 1f) return
    Box(
        Modifier
            .offset(x = 12.dp, y = top)
            .graphicsLayer {
                // Exit shrinks the pill by up to 10%; at out = 0.5 the pop value is multiplied by
                // 0.95.
                val s = pop(inP) * (1f - 0.10f * out)
                scaleX = s; scaleY = s
                // Opacity rises with inP and falls with out; inP 1 and out 0.25 give 0.75.
                alpha = (1f - out) * inP
                // Scaling is anchored at the bottom-left corner.
                transformOrigin = TransformOrigin(0f, 1f)
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // All five handlers are empty, so the demo pill ignores taps.
        Pill(PillModel(BadgeState.ISSUES, 1,
            stringResource(R.string.pill_cat_error), "yeoo", "yeroo"),
            {}, {}, {}, {}, {})
    }
}

/** Translucent finger circle that shrinks on press, plus an expanding accent ring at the active tap. */
@Composable private fun BoxScope.Finger(t: Float, taps: List<Pair<Float, Offset>>) {
    val c = LocalOromoColors.current
    // Picks the latest tap whose window, from 0.5 before to 0.6 after its time, contains t. With
    // taps at 1.0 and 1.4 and t = 1.3, the tap at 1.4 wins; if no window matches, nothing is
    // drawn.
    val active = taps.lastOrNull { t > it.first - 0.5f && t < it.first + 0.6f } ?: return
    val tt = active.first
    val pos = active.second ?: return
    Canvas(Modifier.matchParentSize()) {
        val a = win(t, tt - 0.45f, tt - 0.25f, tt + 0.15f, tt + 0.35f)
        val press = 1f - 0.20f * win(t, tt - 0.10f, tt, tt, tt + 0.15f)
        val p = pr(t, tt, tt + 0.50f)
        // Tap positions are stored in dp and converted to pixels here.
        val cx = Offset(pos.x.dp.toPx(), pos.y.dp.toPx())
        if (a > 0f) drawCircle(ink.copy(alpha = 0.24f * a), 14.dp.toPx() * press, cx)
        // Ring radius is 22 dp times (0.6 + p), and its alpha falls as p rises.
        if (p > 0f && p < 1f) drawCircle(c.accent.copy(alpha = 0.9f * (1f - p)), 22.dp.toPx() * (0.6f + p), cx, style = Stroke(3.dp.toPx()))
    }
}
