/*
 * Shows one drawer entry followed by a one-pixel-thick divider, picking an applied or an unapplied
 * presentation from the item's applied field. For an unapplied entry, the reveal flag, keyboard
 * inset and completion callback are passed down through a composition local rather than as
 * parameters. The column records its own top edge in root coordinates. A child's reported bottom
 * edge is turned into a needed height relative to that top, which goes to onNeed.
 */
package org.cyretia.android.overlay

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import org.cyretia.android.ui.theme.LocalOromoColors

/** Confirm ("yes") — tapping it accepts / replaces. */
const val ITEM_ACCEPT_TAG = "item-accept"
/** Cancel ("no") — tapping it dismisses. */
const val ITEM_DISMISS_TAG = "item-dismiss"
/** The expanded action group. */
const val ACTION_ROW_TAG = "drawer-action-row"
/** How many spelling chips show at once. */
private const val VISIBLE_CHIPS = 3
/** Chip cascade spacing, in milliseconds. */
private const val STAGGER_MS = 30
/** Focus beat before the reveal, in milliseconds. */
const val FOCUS_MS = 250

/** One-shot reveal request handed down to the item. */
private data class RevealRequest(
    val active: Boolean,
    val onDone: () -> Unit,
    val bottomInsetPx: Int,
    val onFootprint: (Float) -> Unit = {},
)
/** Local the item reads; `active` false = no reveal. `bottomInsetPx`
 *  is how much of the item's bottom sits behind the keyboard (0 = none).
 *  `onFootprint` reports the rendered bottom (root y) so the parent can
 *  judge how much room the item needs. */
private val LocalReveal = compositionLocalOf {
    // Default used when no provider is present: inactive, zero inset, no-op callbacks. An Item
    // composed outside DrawerItemView therefore never reveals.
    RevealRequest(active = false, onDone = {}, bottomInsetPx = 0, onFootprint = {})
}

/**
 * Renders a single [item] followed by a divider. An applied item is shown
 * through [Applied] with [next]; otherwise the item is shown with its
 * [focused], [loading], [failed] and [writing] states and [actions].
 * [reveal] asks the item to reveal itself, with [bottomInsetPx] of it behind
 * the keyboard; [onNeed] receives the item's needed height in pixels.
 */
@Composable
fun DrawerItemView(
    item: DrawerItem,
    focused: Boolean,
    loading: Boolean,
    failed: Boolean,
    writing: Boolean,
    actions: DrawerActions,
    modifier: Modifier = Modifier,
    next: String? = null,
    reveal: Boolean = false,
    onRevealed: () -> Unit = {},
    bottomInsetPx: Int = 0,
    onNeed: (Int) -> Unit = {},
) {
    // Theme colors, used here only for the divider.
    val c = LocalOromoColors.current
    // Root y of the column's top, updated on every layout pass; stays 0 until the first
    // positioning.
    var top by remember { mutableFloatStateOf(0f) }
    Column(
        modifier = modifier
            .fillMaxWidth()
            .onGloballyPositioned { top = it.positionInRoot().y },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Applied entries take the other branch, so reveal, onRevealed, bottomInsetPx and onNeed
        // have no effect on them.
        if (item.applied == null)
            // The footprint lambda is remembered per onNeed, which keeps this data-class request
            // equal across recompositions. It reads top when called, so a bottom of 652.4 with top
            // 400 gives onNeed(252).
            CompositionLocalProvider(
                LocalReveal provides RevealRequest(
                    active = reveal,
                    onDone = onRevealed,
                    bottomInsetPx = bottomInsetPx,
                    onFootprint = remember(onNeed) { { y: Float -> onNeed((y - top).roundToInt()) } },
                ),
            ) { Item(item, focused, loading, failed, writing, actions) }
        else Applied(item, next)
        // Drawn after either branch.
        HorizontalDivider(thickness = 1.dp, color = c.line)
    }
}
