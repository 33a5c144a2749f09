/*
 * Draws the applied state of a drawer row in Compose: the category row, then a tick and a line of
 * text naming the word and what it became. Two animated states shift and dim the column, and a
 * separate Animatable scales its reported height so that the row folds away. A polite live-region
 * description gives screen readers the same change. motionEnabled() decides whether these values
 * animate or snap at once.
 */
package org.cyretia.android.overlay

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.layout.layout
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlin.math.roundToInt
import org.cyretia.android.R
import org.cyretia.android.ui.badge.emphasizedDecelerate
import org.cyretia.android.ui.badge.motionEnabled
import org.cyretia.android.ui.overlay.OverlayDims
import org.cyretia.android.ui.overlay.OverlayIcons
import org.cyretia.android.ui.overlay.OverlayType
import org.cyretia.android.ui.theme.LocalOromoColors

/**
 * Applied state: category row, then a tick and the applied-word text. The row is shifted
 * toward the reveal edge and faded (animated only when motion is enabled); with motion it
 * then collapses out after a short hold. Announced via a polite live region, including the
 * undo step's next word when one is given.
 */
@Composable
private fun Applied(item: DrawerItem, next: String?) {
    val colors = LocalOromoColors.current
    val motion = motionEnabled()
    // The shift and fade specs both fall back to snap() when motion is off, so any change of
    // target lands in a single frame.
    val shift = animateDpAsState(
        targetValue = 24.dp,
        animationSpec = if (motion) tween(250) else snap(),
        label = "applied-shift",
    )
    val fade = animateFloatAsState(
        targetValue = 0.55f,
        animationSpec = if (motion) tween(250) else snap(),
        label = "applied-fade",
    )
    // This is a height factor where 1f reports the full measured height and 0f reports none;
    // remember keeps it across recompositions.
    val height = remember { Animatable(1f) }
    // The Unit key means the effect runs only once, on entering composition. Without motion it
    // returns at once, so the factor stays 1f and the row stays fully visible.
    LaunchedEffect(Unit) {
        if (!motion) return@LaunchedEffect
        // The 250 ms hold equals the shift and fade tween length, so the collapse starts after
        // those tweens end.
        delay(250)
        height.animateTo(0f, tween(200, easing = emphasizedDecelerate))
    }
    // A non-null next picks the string that also names the next word. A null applied is passed as
    // an empty string in both branches.
    val live = next?.let {
        stringResource(R.string.drawer_a11y_changed_next, item.word, item.applied.orEmpty(), it)
    } ?: stringResource(R.string.pill_a11y_changed, item.word, item.applied.orEmpty())
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .clipToBounds()
                .layout { measurable, constraints ->
                    val p = measurable.measure(constraints)
                    // For example, a measured height of 120 px with a factor of 0.5 reports 60 px.
                    // The child is still placed at 0,0, and clipToBounds hides the lower part.
                    layout(p.width, (p.height * height.value).roundToInt()) { p.place(0, 0) }
                }
                .offset { IntOffset(shift.value.roundToPx(), 0) }
                .alpha(fade.value)
                .semantics {
                    liveRegion = LiveRegionMode.Polite
                    contentDescription = live
                }
                .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(OverlayDims.space3),
        horizontalAlignment = Alignment.Start,
    ) {
        CategoryRow(item.status)
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A null description keeps the tick out of accessibility, because the live region
            // already states the change.
            Icon(
                imageVector = OverlayIcons.tick,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = colors.fix,
            )
            Text(
                text = stringResource(R.string.drawer_applied, item.word, item.applied.orEmpty()),
                color = colors.fix,
                style = OverlayType.label,
            )
        }
    }
}
