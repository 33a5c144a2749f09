/*
 * Renders the body of a focused drawer item as a column of rows, choosing which rows to show from
 * the item's note, its suggestion list and the loading, failed and writing flags. Most rows sit in
 * a Box with Modifier.staggered(scope, index), so they enter in index order within the
 * AnimatedVisibilityScope that receives FocusedBody. Buttons call DrawerActions with item.key.
 * While `writing` is true, the buttons are disabled. `selected` indexes the suggestion list to
 * pick the word that Accept sends.
 */
package org.cyretia.android.overlay

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.cyretia.android.R
import org.cyretia.android.net.WordStatus
import org.cyretia.android.ui.badge.motionEnabled
import org.cyretia.android.ui.overlay.OverlayDims
import org.cyretia.android.ui.overlay.OverlayIcons
import org.cyretia.android.ui.theme.LocalOromoColors

/**
 * Reading State.value during composition subscribes the caller, so a change to the shift or fade
 * recomposes it.
 */
private fun appliedShift(shift: State<Dp>): Dp = shift.value
private fun appliedFade(fade: State<Float>): Float = fade.value
@Composable
private fun AnimatedVisibilityScope.FocusedBody(
    item: DrawerItem,
    selected: Int,
    onSelect: (Int) -> Unit,
    loading: Boolean,
    failed: Boolean,
    writing: Boolean,
    actions: DrawerActions,
) {
    val colors = LocalOromoColors.current
    motionEnabled()
    // Keyed on item.key, so the expanded flag survives recomposition for the same item and starts
    // collapsed again whenever a different item is focused.
    val more = remember(item.key) { mutableStateOf(false) }
    val list = item.suggestions
    // getOrNull gives null when `selected` is out of range; for example, selected 3 with a
    // two-item list gives null, which disables Accept below.
    val top = list.getOrNull(selected)
    // An UNKNOWN word hides the "no suggestion" message and skips the failed branch, so it falls
    // through to the add-to-dictionary branch.
    val offDict = item.status == WordStatus.UNKNOWN
    // Captures the AnimatedVisibilityScope receiver, because inside the Column lambda `this`
    // refers to the ColumnScope instead.
    val scope = this
    Column(modifier = Modifier.fillMaxWidth().padding(top = OverlayDims.space3), verticalArrangement = Arrangement.spacedBy(OverlayDims.space3)) {
        // Branch order matters: a rejected item shows its message even if suggestions exist, and
        // loading wins over failed, so a pending retry shows the skeleton.
        when {
            item.note == ItemNote.REJECTED -> {
                if (list.isNotEmpty()) Box(Modifier.staggered(scope, 0), contentAlignment = Alignment.TopStart) { Chips(list, selected, more.value, false, onSelect) }
                Box(Modifier.staggered(scope, 1), contentAlignment = Alignment.TopStart) { Message(OverlayIcons.block, stringResource(R.string.drawer_rejected), colors.errorText, true) }
                Box(Modifier.staggered(scope, 2), contentAlignment = Alignment.TopStart) { ActionRow(false) {
                    FilledAction(stringResource(R.string.drawer_dismiss), true, stringResource(R.string.drawer_a11y_dismiss, item.word)) { actions.dismiss(item.key) }
                } }
            }
            list.isEmpty() && loading -> {
                Box(Modifier.staggered(scope, 0), contentAlignment = Alignment.TopStart) { Skeleton() }
                // The loading state shows an ActionRow with no buttons in the second stagger slot.
                Box(Modifier.staggered(scope, 1), contentAlignment = Alignment.TopStart) { ActionRow(false) {} }
            }
            list.isEmpty() && failed && !offDict -> {
                Box(Modifier.staggered(scope, 0), contentAlignment = Alignment.TopStart) { Message(OverlayIcons.wifiOff, stringResource(R.string.drawer_suggest_failed), colors.errorText) }
                Box(Modifier.staggered(scope, 1), contentAlignment = Alignment.TopStart) { ActionRow(false) {
                    TextAction(
                        stringResource(R.string.drawer_retry),
                        icon = OverlayIcons.retry,
                        contentDescription = stringResource(R.string.drawer_a11y_retry),
                        onClick = { actions.retry() },
                    )
                    // Accept is still drawn but always disabled here, because there is no
                    // suggestion to accept.
                    FilledAction(stringResource(R.string.drawer_accept), enabled = false, onClick = {})
                } }
            }
            list.isEmpty() -> {
                if (!offDict) {
                    Box(Modifier.staggered(scope, 0), contentAlignment = Alignment.TopStart) { Message(OverlayIcons.info, stringResource(R.string.drawer_no_suggestion), colors.inkMuted) }
                }
                Box(Modifier.staggered(scope, 1), contentAlignment = Alignment.TopStart) { ActionRow(writing) {
                    // When a probe is provided, it receives the add button's layout coordinates
                    // through onGloballyPositioned; otherwise the button gets a plain Modifier.
                    val probe = LocalAddWordProbe.current
                    TextAction(
                        stringResource(R.string.drawer_add_to_dict),
                        enabled = !writing,
                        contentDescription = stringResource(R.string.drawer_a11y_add, item.word),
                        modifier = if (probe != null) Modifier.onGloballyPositioned(probe) else Modifier,
                        onClick = { actions.addToDictionary(item.key) },
                    )
                    FilledAction(stringResource(R.string.drawer_dismiss), !writing, stringResource(R.string.drawer_a11y_dismiss, item.word)) { actions.dismiss(item.key) }
                } }
            }
            else -> {
                Box(Modifier.staggered(scope, 0), contentAlignment = Alignment.TopStart) { Chips(list, selected, more.value, !writing, onSelect) }
                // The more/fewer toggle appears only for more than three suggestions. Its chevron
                // turns 180 degrees when expanded, animating over 150 ms when motion is enabled
                // and jumping straight there otherwise.
                if (list.size > 3) {
                    val turn by animateFloatAsState(
                        if (more.value) 180f else 0f,
                        if (motionEnabled()) tween(150) else snap(),
                        label = "more",
                    )
                    // The toggle uses stagger index 0, the same as the chips, so both enter
                    // together.
                    TextAction(
                        if (more.value) stringResource(R.string.drawer_fewer) else stringResource(R.string.drawer_more),
                        trailing = OverlayIcons.chevronDown,
                        turn = turn,
                        expanded = more.value,
                        modifier = Modifier.staggered(scope, 0).bleed(12.dp, 8.dp),
                    ) { more.value = !more.value }
                }
                // This stale warning is not wrapped in a staggered Box, unlike the other rows.
                if (item.note == ItemNote.STALE) Message(OverlayIcons.warning, stringResource(R.string.drawer_stale), colors.warn, true)
                Box(Modifier.staggered(scope, 1), contentAlignment = Alignment.TopStart) { ActionRow(writing) {
                    TextAction(stringResource(R.string.drawer_dismiss), enabled = !writing, contentDescription = stringResource(R.string.drawer_a11y_dismiss, item.word)) { actions.dismiss(item.key) }
                    // Accept sends `top`, the selected suggestion. The let guard makes a click do
                    // nothing when the selection is out of range.
                    FilledAction(stringResource(R.string.drawer_accept), enabled = !writing && top != null, contentDescription = top?.let { stringResource(R.string.drawer_a11y_accept, it) }) { top?.let { actions.accept(item.key, it) } }
                } }
                // Secondary receives the whole item and `writing` along with the actions, in the
                // last stagger slot.
                Box(Modifier.staggered(scope, 2), contentAlignment = Alignment.TopStart) { Secondary(item, writing, actions) }
            }
        }
    }
}
