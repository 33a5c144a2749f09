/*
 * Renders two private pieces of transient overlay state: a placeholder row of shimmering pills
 * shown while content loads, and an icon-and-text message row. Both take colors from
 * LocalOromoColors and sizes from OverlayDims or OverlayType, so they follow the active theme.
 * Skeleton merges its children into one accessibility node carrying a label and an indeterminate
 * progress range. Message keeps its children's semantics and marks the row as a live region, so
 * changes to its text are read aloud.
 */
package org.cyretia.android.overlay

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import org.cyretia.android.R
import org.cyretia.android.ui.badge.motionEnabled
import org.cyretia.android.ui.overlay.OverlayDims
import org.cyretia.android.ui.overlay.OverlayType
import org.cyretia.android.ui.theme.LocalOromoColors

/**
 * Loading skeleton: a row of pill placeholders announced as an indeterminate
 * progress bar. When motion is disabled the shimmer is off and only the
 * static base band is drawn.
 */
@Composable
private fun Skeleton() {
    val c = LocalOromoColors.current
    val a11y = stringResource(R.string.drawer_a11y_loading)
    // Dark themes use the line color as the pill fill and light themes use the sunken surface,
    // keeping the placeholder distinct from its background in both.
    val base = if (c.dark) c.line else c.surfaceSunken
    // The transition is remembered only while motion is enabled. When it is off, shimX is null and
    // drawBehind paints nothing. Reading .value here recomposes Skeleton on every animation frame.
    val shimX: Float? = if (motionEnabled()) {
        val t = rememberInfiniteTransition(label = "shimmer")
        t.animateFloat(
            initialValue = -1f, targetValue = 1f,
            animationSpec = infiniteRepeatable(
                tween(1200, easing = LinearEasing),
                RepeatMode.Restart,
            ),
            label = "x",
        ).value
    } else null
    // The glow is fainter in the dark theme so the white band does not overpower the darker base.
    val glow = Color.White.copy(alpha = if (c.dark) 0.08f else 0.35f)
    Row(
        Modifier
            .heightIn(min = OverlayDims.TouchMin)
            .clearAndSetSemantics {
                contentDescription = a11y
                progressBarRangeInfo = ProgressBarRangeInfo.Indeterminate
            },
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Three pills in dp. With 8dp gaps the row spans 88+72+64+16 = 240dp. For the 88dp pill,
        // x=-1 puts the band at -88..0, off the left edge. At x=0 the band covers 0..88 and peaks
        // at 44. At x=1 it is off the right edge. The clip keeps the band inside the pill.
        listOf(88, 72, 64).forEach { w ->
            Box(
                Modifier
                    .size(w.dp, OverlayDims.ChipH)
                    .clip(CircleShape)
                    .background(base)
                    .drawBehind {
                        // Glow band slides across the pill as the shimmer offset moves from -1 to 1
                        shimX?.let { x ->
                            drawRect(
                                Brush.horizontalGradient(
                                    listOf(Color.Transparent, glow, Color.Transparent),
                                    x * size.width,
                                    x * size.width + size.width,
                                ),
                            )
                        }
                    },
            )
        }
    }
}

/** Icon and text row announced as a live region; assertive interrupts, otherwise polite. */
@Composable
private fun Message(
    icon: ImageVector,
    text: String,
    color: Color,
    assertive: Boolean = false,
) {
    Row(
        Modifier.semantics {
            // Polite waits for current speech to finish; assertive interrupts it.
            liveRegion = if (assertive) LiveRegionMode.Assertive else LiveRegionMode.Polite
        },
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The icon has no description because the adjacent text already carries the message.
        Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = color)
        Text(text, color = color, style = OverlayType.BodySm)
    }
}
