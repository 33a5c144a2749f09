package org.cyretia.android.overlay

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.layout
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.res.stringResource
import org.cyretia.android.R
import org.cyretia.android.ui.badge.motionEnabled
import org.cyretia.android.ui.overlay.OverlayIcons
import org.cyretia.android.ui.theme.LocalOromoColors

/**
 * In-flight indicator: a thin ring with one accent-colored arc rotating.
 * Honors reduced motion: shows a static ring instead of spinning.
 */
@Composable
private fun Spinner() {
    // The palette is read here in composable scope and captured by the Canvas draw lambda below,
    // which cannot read composition locals itself.
    val colors = LocalOromoColors.current
    // Resolved here because stringResource is composable and the semantics block below is not.
    val description = stringResource(R.string.drawer_a11y_writing)
    // With motion off, the infinite transition is never created and the accent arc stays fixed, so
    // reduced motion gets a still ring rather than a slow one.
    val rotation = if (motionEnabled()) {
        // The arc turns once every 800 ms at constant speed. Restart jumps from 360 back to 0,
        // which is the same angle, so the spin shows no seam.
        rememberInfiniteTransition(label = "writing").animateFloat(
            initialValue = 0f,
            targetValue = 360f,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = 800, easing = LinearEasing),
                repeatMode = RepeatMode.Restart,
            ),
            label = "turn",
        ).value
    } else {
        // At 0 the accent arc runs from -135 to -45 degrees. Compose measures angles clockwise
        // from three o'clock, so this arc is centered at twelve o'clock.
        0f
    }
    Canvas(
        modifier = Modifier
            .size(16.dp)
            .semantics {
                contentDescription = description
                // Indeterminate progress: a forever-spinner is loading with
                // no measurable ratio.
                progressBarRangeInfo = ProgressBarRangeInfo.Indeterminate
            },
    ) {
        // A stroke is drawn centered on its path, so the arc is inset by half the stroke to keep
        // it inside the canvas. For example, at density 2 the canvas is 32 px, the stroke is 4 px,
        // the inset is 2 px and the arc box is 28 px.
        val stroke = 2.dp.toPx()
        val inset = stroke / 2f
        val arcSize = Size(size.width - stroke, size.height - stroke)
        // Base ring
        drawArc(
            color = colors.line,
            startAngle = 0f,
            sweepAngle = 360f,
            useCenter = false,
            topLeft = androidx.compose.ui.geometry.Offset(inset, inset),
            size = arcSize,
            style = Stroke(width = stroke),
        )
        // Accent arc, rotating
        drawArc(
            color = colors.accent,
            startAngle = rotation - 135f,
            sweepAngle = 90f,
            useCenter = false,
            topLeft = androidx.compose.ui.geometry.Offset(inset, inset),
            size = arcSize,
            style = Stroke(width = stroke),
        )
    }
}

/** Footer secondary action: add-to-dictionary shortcut. */
@Composable
private fun Secondary(item: DrawerItem, writing: Boolean, actions: DrawerActions) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            // Out past the parent's padding so the text action fills the
            // available width.
            .bleed(12.dp, 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The a11y label names the word being added.
        TextAction(
            text = stringResource(R.string.drawer_add_to_dict),
            onClick = { actions.addToDictionary(item.key) },
            enabled = !writing,
            contentDescription =
                stringResource(R.string.drawer_a11y_add, item.word),
            trailingIcon = OverlayIcons.bookPlus,
        )
    }
}

/**
 * Measures the content [h] wider on each side (when the width is bounded)
 * and reports it smaller by [h] and [v] on each side, offset so it extends
 * past the parent's padding.
 */
private fun Modifier.bleed(h: Dp, v: Dp): Modifier = layout { measurable, constraints ->
    val hp = h.roundToPx()
    val vp = v.roundToPx()
    // Unbounded width is passed through unchanged, so in that case only the reported size shrinks.
    val wider = if (constraints.hasBoundedWidth) {
        // minWidth is capped at the new maxWidth. For example, with hp 24 and a 300 px max, both
        // bounds become 348 px.
        constraints.copy(
            minWidth = (constraints.minWidth + hp * 2).coerceAtMost(constraints.maxWidth + hp * 2),
            maxWidth = constraints.maxWidth + hp * 2,
        )
    } else {
        constraints
    }
    // Height constraints are not widened, so the vertical bleed only shrinks the height that is
    // reported to the parent.
    val p = measurable.measure(wider)
    // The width is brought back to the parent's slot, so 348 px becomes 300 px. The floor at zero
    // keeps the size valid when the content is narrower than 2·hp.
    val w = (p.width - hp * 2).coerceAtLeast(0)
    val hgt = (p.height - vp * 2).coerceAtLeast(0)
    layout(w, hgt) {
        // Placing the content at -hp, -vp inside a box that is 2·hp by 2·vp smaller makes it
        // overhang by hp on the left and right and by vp on the top and bottom.
        p.place(-hp, -vp)
    }
}
