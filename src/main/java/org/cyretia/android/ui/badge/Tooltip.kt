/*
 * Renders two small overlay pieces: a speech-bubble tooltip with a diamond tail, and a quick menu
 * offering pause and block actions. Both take colours from LocalOromoColors and follow
 * motionEnabled(). When motion is off, the tooltip's transitions become None and the menu starts
 * at full scale. Tooltip drives AnimatedVisibility through a remembered transition state that
 * follows the visible flag. QuickMenu animates one scale value and derives its alpha from that
 * same value, and QuickMenuItem builds each fixed-height clickable row.
 */
package org.cyretia.android.ui.badge

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import org.cyretia.android.R
import org.cyretia.android.ui.overlay.OverlayDims
import org.cyretia.android.ui.overlay.OverlayIcons
import org.cyretia.android.ui.overlay.OverlayType
import org.cyretia.android.ui.theme.LocalOromoColors

/** Space reserved at the tail end for the rotated-square arrow to live in. */
private val ARROW_ROOM = 8.dp

/**
 * A speech bubble with one label and a diamond tail.
 *
 * [hint] selects the accent bubble with a polite live region; otherwise the
 * inverse bubble, hidden from accessibility services.
 */
@Composable
fun Tooltip(
    label: String,
    visible: Boolean,
    hint: Boolean = false,
    arrow: ArrowSide = ArrowSide(false, false),
) {
    val c = LocalOromoColors.current
    // The state starts hidden and only the effect below moves its target. So a tooltip first
    // composed with visible true still plays its enter animation instead of appearing at once.
    val state = remember { MutableTransitionState(false) }
    LaunchedEffect(visible) { state.targetState = visible }
    val motion = motionEnabled()
    // The slide lambda returns the starting offset in pixels. With the arrow up, the bubble starts
    // 4dp above and settles down; otherwise it starts 4dp below and rises.
    val dir = with(LocalDensity.current) { 4.dp.roundToPx() } // small rise-in
    val enter = if (motion) {
        fadeIn(tween(150)) + slideInVertically(tween(150)) { if (arrow.up) -dir else dir }
    } else {
        EnterTransition.None
    }
    // Leaving only fades, over a slightly longer 200ms, with no slide.
    val exit = if (motion) fadeOut(tween(200)) else ExitTransition.None

    AnimatedVisibility(state, enter = enter, exit = exit) {
        val bubble = if (hint) c.accentStrong else c.inverse
        val ink = if (hint) c.onAccent else c.onInverse
        val type = if (hint) OverlayType.hint else OverlayType.tooltip
        val radius = if (hint) OverlayDims.radiusMd else OverlayDims.radiusSm
        // Hint bubbles are announced politely when they change, while plain tooltips have their
        // semantics cleared so their label is never read out.
        val live = if (hint) Modifier.semantics { liveRegion = LiveRegionMode.Polite }
        else Modifier.clearAndSetSemantics { }

        // Reserve room for the tail on the side it points to.
        Box(modifier = Modifier.then(live).padding(top = if (arrow.up) ARROW_ROOM else 0.dp, bottom = if (arrow.up) 0.dp else ARROW_ROOM)) {
            // The tail anchors to the corner on the arrow's side, for example arrow up and right
            // gives TopEnd.
            val edge = if (arrow.up) {
                if (arrow.right) Alignment.TopEnd else Alignment.TopStart
            } else {
                if (arrow.right) Alignment.BottomEnd else Alignment.BottomStart
            }
            // Horizontally the offsets pull the 12dp square inward from that corner. Vertically,
            // shifting it 6dp outward puts its centre on the bubble's edge, so the outer half of
            // the diamond sits inside the 8dp reserved room.
            val dx = if (arrow.right) (-18).dp else 20.dp
            val dy = if (arrow.up) (-6).dp else 6.dp
            // The tail is placed before the bubble, so the bubble draws over the tail's inner half
            // and only the point shows.
            Box(
                modifier = Modifier
                    .align(edge)
                    .offset(dx, dy)
                    .size(12.dp)
                    .rotate(45f)
                    .background(bubble, RoundedCornerShape(2.dp)),
            )
            // Capping the width at 220dp makes long labels wrap onto further lines instead of
            // stretching the bubble.
            Box(
                modifier = Modifier
                    .widthIn(max = 220.dp)
                    .shadow(OverlayDims.shadowToast, RoundedCornerShape(radius))
                    .background(bubble, RoundedCornerShape(radius))
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            ) {
                Text(text = label, style = type, color = ink)
            }
        }
    }
}

/**
 * The quick menu with pause and block actions.
 *
 * Scales in from 0.9 → 1.0 with a fade on the emphasized-decelerate curve,
 * 150ms or none per motion policy.
 */
@Composable
fun QuickMenu(
    onBlock: () -> Unit,
    onPause: () -> Unit,
    origin: TransformOrigin = TransformOrigin.Center,
) {
    val c = LocalOromoColors.current
    // motionEnabled() is read only when the value is first remembered. With motion off the start
    // is already 1, so the animation below changes nothing.
    val scale = remember { Animatable(if (motionEnabled()) 0.9f else 1f) }
    LaunchedEffect(Unit) {
        scale.animateTo(1f, tween(150, easing = emphasizedDecelerate))
    }
    Surface(
        color = c.surfaceRaised,
        shape = RoundedCornerShape(OverlayDims.radiusMd),
        shadowElevation = OverlayDims.shadowPill,
        modifier = Modifier
            .widthIn(min = 200.dp)
            .graphicsLayer {
                scaleX = scale.value
                scaleY = scale.value
                // Alpha rises linearly with scale: 0.9 gives 0, 0.95 gives 0.5 and 1.0 gives 1.
                // The clamp keeps it within 0 to 1 even if the scale ever falls outside that
                // range.
                alpha = ((scale.value - 0.9f) / 0.1f).coerceIn(0f, 1f)
                // The caller's origin decides which point the menu grows from, rather than always
                // its centre.
                transformOrigin = origin
            },
    ) {
        Column(modifier = Modifier.padding(vertical = 8.dp)) {
            QuickMenuItem(OverlayIcons.clock, stringResource(R.string.badge_menu_pause), onPause)
            QuickMenuItem(OverlayIcons.block, stringResource(R.string.badge_menu_block), onBlock)
        }
    }
}

@Composable
private fun QuickMenuItem(icon: ImageVector, label: String, onClick: () -> Unit) {
    val c = LocalOromoColors.current
    // Each row is at least touchMin tall and 200dp wide, giving a full-size touch target that acts
    // as a button.
    Row(
        modifier = Modifier
            .widthIn(min = 200.dp)
            .height(OverlayDims.touchMin)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The icon has no content description because the text beside it already names the action.
        Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = c.inkMuted)
        Text(text = label, style = OverlayType.label, color = c.ink)
    }
}
