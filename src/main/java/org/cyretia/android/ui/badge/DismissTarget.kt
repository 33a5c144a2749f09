/*
 * Renders the two overlay pieces around dragging the pill away: the round drop target that grows
 * and turns to the error colour while the pill hovers over it, and the short toast shown after a
 * drop, with an undo action. Both take colours from LocalOromoColors and sizes from OverlayDims.
 */
package org.cyretia.android.ui.badge

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import org.cyretia.android.R
import org.cyretia.android.ui.overlay.OverlayDims
import org.cyretia.android.ui.overlay.OverlayIcons
import org.cyretia.android.ui.overlay.OverlayType
import org.cyretia.android.ui.theme.LocalOromoColors

/**
 * The drop target for dismissing the pill: a disc with a close glyph. [hot] marks the pill as
 * over it: the disc turns to the error colour and grows by a fifth.
 */
@Composable
fun DismissTarget(hot: Boolean) {
    val c = LocalOromoColors.current
    val scale by animateFloatAsState(
        targetValue = if (hot) 1.2f else 1f,
        animationSpec = if (motionEnabled()) tween(150, easing = emphasizedDecelerate) else snap(),
        label = "dismiss",
    )
    Box(
        Modifier
            .size(OverlayDims.touchMin + OverlayDims.space2)
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .shadow(OverlayDims.shadowIcon, CircleShape)
            .background(if (hot) c.error else c.inverse, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // Decorative: the drag itself is the action.
        Icon(OverlayIcons.close, contentDescription = null, modifier = Modifier.size(OverlayDims.icon), tint = if (hot) c.onError else c.onInverse)
    }
}

/** The toast after the pill was dropped on the target: "Skipped", with an undo action. */
@Composable
fun SkipToast(onUndo: () -> Unit) {
    val c = LocalOromoColors.current
    Row(
        Modifier
            .heightIn(min = OverlayDims.touchMin)
            .semantics { liveRegion = LiveRegionMode.Polite }
            .shadow(OverlayDims.shadowToast, RoundedCornerShape(OverlayDims.radiusSm))
            .background(c.inverse, RoundedCornerShape(OverlayDims.radiusSm))
            .padding(start = OverlayDims.space4, end = OverlayDims.space1),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(OverlayDims.space2),
    ) {
        Text(stringResource(R.string.pill_skipped), style = OverlayType.bodySm, color = c.onInverse, modifier = Modifier.padding(vertical = 12.dp))
        TextButton(onClick = onUndo) {
            Text(stringResource(R.string.settings_undo), style = OverlayType.label, color = c.onInverse)
        }
    }
}
