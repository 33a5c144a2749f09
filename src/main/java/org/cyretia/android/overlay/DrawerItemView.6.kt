/*
 * A private composable draws one option of a choice group as a pill that behaves like a radio
 * button: the caller owns the selected and enabled flags and handles taps through onClick. Its
 * position in the group and its selection feed an accessibility state string. A brief scale
 * animation marks a selected chip that has been disabled.
 */
package org.cyretia.android.overlay

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import org.cyretia.android.R
import org.cyretia.android.ui.badge.motionEnabled
import org.cyretia.android.ui.overlay.OverlayDims
import org.cyretia.android.ui.overlay.OverlayIcons
import org.cyretia.android.ui.overlay.OverlayType
import org.cyretia.android.ui.theme.LocalOromoColors

// A selectable, single-line pill with a tick mark when selected and a
// state description for accessibility.
@Composable
private fun Chip(text: String, on: Boolean, enabled: Boolean, index: Int, count: Int, onClick: () -> Unit) {
    // Theme colours from the composition local set the fill, the borders, the icon tint and the
    // text colour below, and the dark flag switches between them.
    val c = LocalOromoColors.current
    // State description: the selected / not selected word plus the chip's
    // 1-based position within its group.
    val selectedWord = stringResource(
        if (on) R.string.drawer_a11y_selected else R.string.drawer_a11y_not_selected,
    )
    // The index is 0-based while the spoken position is 1-based, so index 0 with count 3 passes 1
    // and 3 as format arguments.
    val stateDesc = stringResource(R.string.drawer_a11y_chip_state, selectedWord, index + 1, count)
    // The target is 0.96 only when the chip is on, disabled and motionEnabled() returns true;
    // otherwise it is 1. The change animates over 80 ms, so disabling a selected chip shrinks it
    // slightly and re-enabling it grows it back.
    val pulse = animateFloatAsState(
        targetValue = if (on && !enabled && motionEnabled()) 0.96f else 1f,
        animationSpec = tween(80),
        label = "chip-pulse",
    )
    // The outer Box keeps at least OverlayDims.touchMin of height, so the tap area can be taller
    // than the chipH-high pill. The graphicsLayer scale changes only drawing, not layout, and
    // enabled = false stops onClick from firing.
    Box(
        modifier = Modifier
            .heightIn(min = OverlayDims.touchMin)
            .graphicsLayer { scaleX = pulse.value; scaleY = pulse.value }
            .selectable(
                selected = on,
                enabled = enabled,
                role = Role.RadioButton,
                onClick = onClick,
            )
            .semantics(mergeDescendants = false) {
                // The built state string adds the group position to the selection state that the
                // selectable modifier reports.
                stateDescription = stateDesc
            },
        contentAlignment = Alignment.Center,
    ) {
        // On-state: accentSoft fill with a 2dp accent border; off-state: 1dp outline border.
        Row(modifier = Modifier
            .height(OverlayDims.chipH)
            .clip(CircleShape)
            .then(
                if (on) Modifier.background(c.accentSoft, CircleShape).border(2.dp, c.accent, CircleShape).padding(start = 10.dp, end = 13.dp)
                else Modifier.border(1.dp, c.outline, CircleShape).padding(horizontal = 14.dp)
            ),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // TickBold marks the on-state; it tints to ink in dark mode.
            if (on) {
                // A null contentDescription leaves the state to the stateDescription above. The
                // on-state's 10dp start padding, against 14dp when off, makes room for this 16dp
                // icon and the 6dp gap.
                Icon(
                    imageVector = OverlayIcons.tickBold,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = if (c.dark) c.ink else c.accentText,
                )
            }
            // Only a selected chip in light mode uses accentText; dark mode always uses ink,
            // matching the icon tint. maxLines = 1 keeps long labels on one line.
            Text(
                text,
                style = OverlayType.label,
                color = if (on && !c.dark) c.accentText else c.ink,
                maxLines = 1,
            )
        }
    }
}
