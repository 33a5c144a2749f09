/*
 * Shows one drawer entry followed by a one-pixel-thick divider, picking an applied or an unapplied
 * presentation from the item's applied field. For an unapplied entry, the reveal flag, keyboard
 * inset and completion callback are passed down through a composition local rather than as
 * parameters. The column records its own top edge in root coordinates. A child's reported bottom
 * edge is turned into a needed height relative to that top, which goes to onNeed.
 */
package org.cyretia.android.overlay

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import org.cyretia.android.R
import org.cyretia.android.net.WordStatus
import org.cyretia.android.ui.badge.emphasizedDecelerate
import org.cyretia.android.ui.badge.motionEnabled
import org.cyretia.android.ui.overlay.OverlayDims
import org.cyretia.android.ui.overlay.OverlayIcons
import org.cyretia.android.ui.overlay.OverlayType
import org.cyretia.android.ui.theme.LocalOromoColors
import org.cyretia.android.ui.theme.OromoColors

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

/** Local the item reads; `pending` false = no reveal. `bottomInsetPx`
 *  is how much of the item's bottom sits behind the keyboard (0 = none).
 *  `onBottom` reports the rendered bottom (root y) so the parent can
 *  judge how much room the item needs. */
private val LocalReveal = compositionLocalOf {
    // Default used when no provider is present: inactive, zero inset, no-op callbacks. An Item
    // composed outside DrawerItemView therefore never reveals.
    RevealRequest(pending = false, done = {}, bottomInsetPx = 0, onBottom = {})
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
                    pending = reveal,
                    done = onRevealed,
                    bottomInsetPx = bottomInsetPx,
                    onBottom = remember(onNeed) { { y: Float -> onNeed((y - top).roundToInt()) } },
                ),
            ) { Item(item, focused, loading, failed, writing, actions) }
        else Applied(item, next)
        // Drawn after either branch.
        HorizontalDivider(thickness = 1.dp, color = c.line)
    }
}

/*
 * Renders one drawer entry as a column: a header with the category row and a snippet, and a
 * focused body that expands below it when the entry is focused. The chosen suggestion index lives
 * in remembered state that is kept in range on every recomposition. That index is passed to the
 * focused body, and the body writes it back through a callback, so the header snippet follows the
 * user's choice. Unfocused entries act as one clickable button with a single spoken label, while
 * focused entries expose their header as a heading. When motion is disabled, every animation
 * becomes instant.
 */
/** One drawer entry: category row and snippet, expanding into the focused body when focused. */
@Composable
private fun Item(
    item: DrawerItem,
    focused: Boolean,
    loading: Boolean,
    failed: Boolean,
    writing: Boolean,
    actions: DrawerActions,
) {
    val motion = motionEnabled()
    // The state is keyed on item.key, so a different item starts again at its first suggestion
    // instead of keeping the previous item's index.
    val selected = remember(item.key) { mutableIntStateOf(0) }
    // Keeps the index in range when the suggestion list shrinks. For example, index 2 with a new
    // list of two suggestions resets to 0. An empty list also resets to 0, and getOrNull then
    // yields a null activeFix.
    if (selected.intValue >= item.suggestions.size) selected.intValue = 0
    val activeFix = item.suggestions.getOrNull(selected.intValue)
    val category = categoryLabel(item.status)

    // When there is no suggestion, the item_none string is used, which leaves out the fix
    // argument.
    val itemLabel =
        if (activeFix != null) {
            stringResource(R.string.drawer_a11y_item, category, item.word, activeFix)
        } else {
            stringResource(R.string.drawer_a11y_item_none, category, item.word)
        }

    // Uses the same 250 ms decelerating tween as the body's expand transition, so the size change
    // and the reveal stay in step.
    val expandSpec =
        if (motion) tween<IntSize>(250, 0, emphasizedDecelerate) else snap<IntSize>()
    val groupModifier =
        Modifier
            .fillMaxWidth()
            .animateContentSize(animationSpec = expandSpec)
            .then(
                if (!focused) {
                    // clearAndSetSemantics replaces the children's semantics, so a screen reader
                    // announces the collapsed entry as a single button with itemLabel.
                    Modifier
                        .clickable(role = Role.Button) { actions.focus(item.key) }
                        .clearAndSetSemantics { contentDescription = itemLabel }
                } else {
                    Modifier
                },
            ).padding(16.dp)

    Column(modifier = groupModifier) {
        val headerModifier =
            if (focused) {
                // The heading announces only the first sentence of the label.
                Modifier.semantics(mergeDescendants = true) {
                    heading()
                    // If the label contains no ". ", substringBefore returns the whole label.
                    contentDescription = itemLabel.substringBefore(". ")
                }
            } else {
                Modifier
            }
        Column(
            verticalArrangement = Arrangement.spacedBy(OverlayDims.space3),
            modifier = headerModifier,
        ) {
            CategoryRow(item.status)
            // The focused entry gets a second snippet line, and the collapsed one is cut to a
            // single line.
            SnippetText(item, activeFix, maxLines = if (focused) 2 else 1)
        }

        AnimatedVisibility(
            visible = focused,
            enter =
                if (motion) {
                    expandVertically(
                        animationSpec = tween(250, 0, emphasizedDecelerate),
                        expandFrom = Alignment.Top,
                    )
                } else {
                    EnterTransition.None
                },
            exit =
                if (motion) {
                    // The 120 ms fade finishes before the 250 ms shrink, so the body's content is
                    // gone before the collapse ends.
                    shrinkVertically(
                        animationSpec = tween(250, 0, emphasizedDecelerate),
                        shrinkTowards = Alignment.Top,
                    ) + fadeOut(animationSpec = tween(120))
                } else {
                    ExitTransition.None
                },
        ) {
            // Selecting a fix here updates selected, which recomposes the header snippet and
            // itemLabel with the new activeFix.
            FocusedBody(
                item = item,
                selected = selected.intValue,
                onSelect = { selected.intValue = it },
                loading = loading,
                failed = failed,
                writing = writing,
                actions = actions,
            )
        }
    }
}

/*
 * Renders the body of a focused drawer item as a column of rows, choosing which rows to show from
 * the item's note, its suggestion list and the loading, failed and writing flags. Most rows sit in
 * a Box with Modifier.staggered(scope, index), so they enter in index order within the
 * AnimatedVisibilityScope that receives FocusedBody. Buttons call DrawerActions with item.key.
 * While `writing` is true, the buttons are disabled. `selected` indexes the suggestion list to
 * pick the word that Accept sends.
 */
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
    // Keyed on item.key, so the expanded flag survives recomposition for the same item and starts
    // collapsed again whenever a different item is focused.
    val more = remember(item.key) { mutableStateOf(false) }
    val list = item.suggestions
    // getOrNull gives null when `selected` is out of range; for example, selected 3 with a
    // two-item list gives null, which disables Accept below.
    val activeFix = list.getOrNull(selected)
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
                    FilledAction(stringResource(R.string.drawer_dismiss), true, stringResource(R.string.drawer_a11y_dismiss, item.word), Modifier.testTag(ITEM_DISMISS_TAG)) { actions.dismiss(item.key) }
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
                    FilledAction(stringResource(R.string.drawer_dismiss), !writing, stringResource(R.string.drawer_a11y_dismiss, item.word), Modifier.testTag(ITEM_DISMISS_TAG)) { actions.dismiss(item.key) }
                } }
            }
            else -> {
                Box(Modifier.staggered(scope, 0), contentAlignment = Alignment.TopStart) { Chips(list, selected, more.value, !writing, onSelect) }
                // The more/fewer toggle appears only for more than three suggestions. Its chevron
                // turns 180 degrees when expanded, animating over 150 ms when motion is enabled
                // and jumping straight there otherwise.
                if (list.size > VISIBLE_CHIPS) {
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
                    TextAction(stringResource(R.string.drawer_dismiss), Modifier.testTag(ITEM_DISMISS_TAG), enabled = !writing, contentDescription = stringResource(R.string.drawer_a11y_dismiss, item.word)) { actions.dismiss(item.key) }
                    // Accept sends `activeFix`, the selected suggestion. The let guard makes a click do
                    // nothing when the selection is out of range.
                    FilledAction(stringResource(R.string.drawer_accept), enabled = !writing && activeFix != null, contentDescription = activeFix?.let { stringResource(R.string.drawer_a11y_accept, it) }, modifier = Modifier.testTag(ITEM_ACCEPT_TAG)) { activeFix?.let { actions.accept(item.key, it) } }
                } }
                // Secondary receives the whole item and `writing` along with the actions, in the
                // last stagger slot.
                Box(Modifier.staggered(scope, 2), contentAlignment = Alignment.TopStart) { Secondary(item, writing, actions) }
            }
        }
    }
}

/*
 * Lays out a right-aligned row of drawer actions, with a spinner ahead of them while writing, and
 * scrolls it into view on request. The row reads a RevealRequest from a composition local and
 * reports its bottom edge through it on every layout pass. When the request is pending, it waits,
 * brings its own height plus the bottom inset into view, then calls done.
 */
@Composable
private fun ActionRow(
    writing: Boolean,
    content: @Composable () -> Unit,
) {
    val request = LocalReveal.current
    val reveal = remember { BringIntoViewRequester() }
    val motion = motionEnabled()
    // Written by the layout callback and read by the reveal effect after its wait, so the scroll
    // uses the latest measured height.
    var height by remember { mutableIntStateOf(0) }
    // Scrolls the row (plus the bottom inset) into view once a reveal is pending,
    // then reports completion.
    val revealEffect = remember<suspend CoroutineScope.() -> Unit>(request, motion, reveal) {
        {
            if (request.pending) {
                // The wait gives layout time to record a height before scrolling; with motion it
                // also spans 330 ms.
                if (motion) delay(330)
                else withFrameNanos {} // wait one frame
                // Height 120 px and inset 48 px give a 168 px tall rect from the row's top, so the
                // row and the space below it become visible.
                reveal.bringIntoView(Rect(0f, 0f, 1f, (height + request.bottomInsetPx).toFloat()))
                request.done()
            }
        }
    }
    // Restarts when pending flips or the effect is rebuilt for a new request, motion setting or
    // requester.
    LaunchedEffect(request.pending, revealEffect) { revealEffect() }
    // Tracks the row's height and reports its bottom edge in root coordinates.
    val onPositioned = remember(request) { { coords: LayoutCoordinates ->
        height = coords.size.height
        request.onBottom(coords.positionInRoot().y + coords.size.height)
    } }
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = 4.dp)
            .bringIntoViewRequester(reveal)
            .onGloballyPositioned(onPositioned)
            .testTag(ACTION_ROW_TAG),
        horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.End),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spinner sits to the left of the content while writing.
        if (writing) {
            Spinner()
            // Adds a further 4 dp gap on top of the row's own spacing.
            Box(Modifier.width(4.dp))
        }
        content()
    }
}

/*
 * Provides one private modifier that gives rows inside an AnimatedVisibility content a staggered
 * fade-in.
 */
// Fades the row in with a delay growing with its order; no exit animation. Unchanged when motion is off.
private fun Modifier.staggered(scope: AnimatedVisibilityScope, order: Int): Modifier {
    if (!motionEnabled()) return this
    // animateEnterExit is a member of AnimatedVisibilityScope, so it can only be called with the
    // scope as receiver.
    return with(scope) {
        // For order 3, the fade starts after 90 ms and finishes at 240 ms.
        animateEnterExit(
            enter = fadeIn(tween(durationMillis = 150, delayMillis = order * STAGGER_MS)),
            exit = ExitTransition.None,
        )
    }
}

/*
 * Draws the applied state of a drawer row in Compose: the category row, then a tick and a line of
 * text naming the word and what it became. Two animated states shift and dim the column, and a
 * separate Animatable scales its reported height so that the row folds away. A polite live-region
 * description gives screen readers the same change. motionEnabled() decides whether these values
 * animate or snap at once.
 */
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

/*
 * Draws one drawer entry for a flagged word: a row with a shield icon and a category label chosen
 * from the word's status, and a snippet of text around the word. SnippetText builds an annotated
 * string and records the character ranges of the struck word, the fix, or the plain marked word.
 * Text then stores its layout in remembered state. From that layout, drawBehind turns each
 * recorded range into a strike line, an underline, or a dashed underline. WARN selects the warn
 * color and label, and every other status falls back to the error ones.
 */
/**
 * These helpers go straight through .value, so a read made during composition subscribes the
 * caller to changes in that state.
 */
private fun moreValue(more: MutableState<Boolean>): Boolean {
    return more.value
}

private fun setMoreValue(more: MutableState<Boolean>, value: Boolean) {
    more.value = value
}

private fun turnValue(turn: State<Float>): Float {
    return turn.value
}

@Composable
private fun categoryLabel(status: WordStatus): String = stringResource(
        when (status) {
            // Only WARN gets its own label; UNKNOWN and every other status share the error label.
            WordStatus.WARN -> R.string.cat_warn
            else -> R.string.cat_error
        },
    )

/** Shield icon in the category color, with the category label. */
@Composable
private fun CategoryRow(status: WordStatus) {
    val c = LocalOromoColors.current
    // Uses the same status mapping as categoryLabel, so the shield color always matches the label
    // text.
    val shield = when (status) {
        WordStatus.WARN -> c.warn
        else -> c.error
    }
    Row(
        modifier = Modifier.heightIn(min = 18.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            imageVector = OverlayIcons.shield(shield),
            contentDescription = null,
            modifier = Modifier.size(16.dp),
        )
        Text(
            text = categoryLabel(status),
            color = c.inkMuted,
            style = OverlayType.category,
        )
    }
}

@Composable
private fun SnippetText(
    item: DrawerItem,
    fix: String?,
    maxLines: Int,
) {
    val c = LocalOromoColors.current
    val s = item.snippet
    // An UNKNOWN word that has a fix is not treated as unknown; it takes the strike-through path
    // like any other flagged word.
    val unknown = item.status == WordStatus.UNKNOWN && fix == null
    // Thin space around the struck word and the fix.
    val pad = "\u2009"
    // Character ranges of the marked words, used by the drawing once the text
    // is laid out.
    var wrong = IntRange.EMPTY
    // These are plain locals rebuilt on every recomposition and captured by the drawBehind lambda.
    // A range stays EMPTY when its branch is not taken.
    var right = IntRange.EMPTY
    var word = IntRange.EMPTY
    val text = buildAnnotatedString {
        // The leading ellipsis marks a snippet that was cut before its start.
        if (s.cutBefore) append('\u2026')
        append(s.before)
        // For example, before "ani" gets a space appended, while "ani " or an empty before gets
        // none.
        if (s.before.isNotEmpty() && !s.before.endsWith(' ')) append(' ')
        if (unknown) { // no fix: the word is only marked
            val start = length
            append(s.word)
            word = start until length
        } else { // struck through, with the fix beside it when there is one
            val start = length
            append(pad)
            withStyle(SpanStyle(color = c.inkMuted, textDecoration = TextDecoration.LineThrough)) {
                append(s.word)
            }
            append(pad)
            // The range spans both thin spaces, so the strike line runs slightly past each end of
            // the word.
            wrong = start until length
            if (fix != null) {
                append(' ')
                val fixStart = length
                append(pad)
                withStyle(SpanStyle(color = c.fix, fontWeight = FontWeight.Bold)) { append(fix) }
                append(pad)
                right = fixStart until length
            }
        }
        // A space is added only before text that starts with neither a space nor punctuation. For
        // example, "." is appended directly, while "xyz" gets " xyz".
        if (s.after.isNotEmpty() && !s.after.startsWith(' ') && !s.after.first().isPunctuation()) {
            append(' ')
        }
        append(s.after)
        if (s.cutAfter) append('\u2026')
    }
    // Marks are drawn behind the text over the words' measured bounds, once
    // layout completes.
    var layout by remember { mutableStateOf<TextLayoutResult?>(null) }
    Text(
        text,
        modifier = Modifier.padding(bottom = 3.dp).drawBehind {
            // On the first frame layout is still null, so nothing is drawn until onTextLayout
            // stores a result.
            val l = layout ?: return@drawBehind
            val wrongBox = l.rectFor(wrong)
            if (wrongBox != null) {
                val w = 1.5.sp.toPx()
                // The strike line runs through the vertical middle of the word's box, in the error
                // color.
                val y = wrongBox.center.y
                drawLine(c.error, Offset(wrongBox.left, y), Offset(wrongBox.right, y),
                    strokeWidth = w)
            }
            val rightBox = l.rectFor(right)
            if (rightBox != null) {
                // The fix is underlined 0.5sp below the bottom of its box.
                val y = rightBox.bottom + 0.5.sp.toPx()
                drawLine(c.fix, Offset(rightBox.left, y), Offset(rightBox.right, y),
                    strokeWidth = 1.5.sp.toPx())
            }
            val wordBox = l.rectFor(word)
            if (wordBox != null) {
                val w = 1.5.sp.toPx()
                val y = wordBox.bottom + 0.5.sp.toPx()
                // This draws a dashed underline in steps of w, filling every other step. For
                // example, with w = 2px over a 6px box, dashes cover 0–2 and 4–6. minOf clips the
                // last dash at the right edge.
                var x = wordBox.left
                var drawDash = true
                while (x < wordBox.right) {
                    if (drawDash) {
                        drawLine(c.warn, Offset(x, y), Offset(minOf(x + w, wordBox.right), y),
                            strokeWidth = w)
                    }
                    drawDash = !drawDash
                    x += w
                }
            }
        },
        color = c.ink,
        style = OverlayType.snippet,
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis,
        onTextLayout = { layout = it },
    )
}

/*
 * Turns character ranges of a snippet into rectangles of its text layout and shows spelling
 * suggestions as a row of chips. rangeRects turns each character range into per-line rectangles,
 * so a range that wraps gets one box per line; rectFor gives the box on the range's first line.
 */
// Draws the rounded boxes behind the wrong and right ranges of a snippet and a wavy
// underline below the flagged word.
private fun snippetTextDrawBehind(
    wrong: IntRange,
    c: OromoColors,
    right: IntRange,
    word: IntRange,
    textLayout: MutableState<TextLayoutResult?>,
    drawScope: DrawScope,
) {
    // Until a layout has been stored the function returns at once, so the first frame shows plain
    // text.
    val layout = textLayout.value ?: return
    val padPx = with(drawScope) { 4.dp.toPx() }
    fun filled(range: IntRange, color: Color) {
        rangeRects(layout, range).forEach {
            drawScope.drawRoundRect(
                color = color, topLeft = it.topLeft, size = it.size, cornerRadius = CornerRadius(padPx, padPx),
            )
        }
    }
    // The wrong range is painted before the right range, so where the two overlap the right
    // range's color lies on top.
    filled(wrong, c.struckBg)
    filled(right, c.fixSoft)
    if (word.isEmpty()) return
    val waveHeight = with(drawScope) { 1.5.dp.toPx() }
    val waveStep = with(drawScope) { 2.dp.toPx() }
    rangeRects(layout, word).forEach { rect ->
        val baseline = rect.bottom - waveHeight
        val path = Path().apply {
            moveTo(rect.left, baseline)
            var x = rect.left
            var up = true
            while (x < rect.right) {
                // Each step draws a half-wave of width waveStep, with its control point
                // alternately above and below the baseline. A 6dp-wide word takes three segments:
                // up, down, up. The loop ends only once x reaches rect.right, so the last segment
                // can run past the word's right edge by up to one step.
                quadraticTo(x + waveStep / 2f, if (up) baseline - waveHeight else baseline + waveHeight, x + waveStep, baseline)
                x += waveStep
                up = !up
            }
        }
        drawScope.drawPath(path, c.error, style = Stroke(with(drawScope) { 1.dp.toPx() }))
    }
}

private fun Char.isPunctuation() = this in ".,;:!?)»”’"

/** Bounding rects for [range], split across the line breaks it spans. */
private fun rangeRects(layout: TextLayoutResult, range: IntRange): List<Rect> {
    if (range.isEmpty()) return emptyList()
    val length = layout.layoutInput.text.length
    // Clamping keeps offsets inside the text. On a 10-character text the range 5..20 becomes start
    // 5, endExclusive 10, and the range 12..15 becomes 10 and 10, which returns an empty list.
    val start = range.first.coerceIn(0, length)
    val endExclusive = (range.last + 1).coerceIn(start, length)
    if (start >= endExclusive) return emptyList()
    val result = ArrayList<Rect>(1)
    val firstLine = layout.getLineForOffset(start)
    val lastLine = layout.getLineForOffset(endExclusive - 1)
    if (firstLine > lastLine) return result
    for (line in firstLine..lastLine) {
        val from = maxOf(start, layout.getLineStart(line))
        // With visibleEnd set, the line end leaves out trailing whitespace, so boxes do not
        // stretch over spaces at a wrap.
        val to = minOf(endExclusive, layout.getLineEnd(line, visibleEnd = true))
        if (from < to) {
            val startBox = layout.getBoundingBox(from)
            val endBox = layout.getBoundingBox(to - 1)
            // Taking the min and max of both boxes keeps the rectangle's left below its right even
            // when the end character lies left of the start character, as in right-to-left text.
            result += Rect(minOf(startBox.left, endBox.left), layout.getLineTop(line), maxOf(startBox.right, endBox.right), layout.getLineBottom(line))
        }
    }
    return result
}

/** The box of [range] on its first line, or null when none of it is laid out. */
private fun TextLayoutResult.rectFor(range: IntRange): Rect? = rangeRects(this, range).firstOrNull()

// region Chips
@Composable
private fun Chips(suggestions: List<String>, selected: Int, allMode: Boolean, enabled: Boolean, onSelect: (Int) -> Unit) {
    // Unless allMode is set, only the first three suggestions are shown.
    val visible = if (allMode) suggestions else suggestions.take(VISIBLE_CHIPS)
    val rowDescription = stringResource(R.string.drawer_a11y_suggestions)
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier
            .selectableGroup()
            .semantics { contentDescription = rowDescription },
    ) {
        // Because take keeps a prefix, each visible index equals that suggestion's index in
        // suggestions, so it can be compared with selected and passed to onSelect.
        visible.forEachIndexed { index, word ->
            Chip(text = word, on = index == selected, enabled = enabled, index = index, count = visible.size, onClick = { onSelect(index) })
        }
    }
}
// endregion

/*
 * A private composable draws one option of a choice group as a pill that behaves like a radio
 * button: the caller owns the selected and enabled flags and handles taps through onClick. Its
 * position in the group and its selection feed an accessibility state string. A brief scale
 * animation marks a selected chip that has been disabled.
 */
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

/*
 * Renders two private pieces of transient overlay state: a placeholder row of shimmering pills
 * shown while content loads, and an icon-and-text message row. Both take colors from
 * LocalOromoColors and sizes from OverlayDims or OverlayType, so they follow the active theme.
 * Skeleton merges its children into one accessibility node carrying a label and an indeterminate
 * progress range. Message keeps its children's semantics and marks the row as a live region, so
 * changes to its text are read aloud.
 */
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
            .heightIn(min = OverlayDims.touchMin)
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
                    .size(w.dp, OverlayDims.chipH)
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
        Text(text, color = color, style = OverlayType.bodySm)
    }
}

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
            topLeft = Offset(inset, inset),
            size = arcSize,
            style = Stroke(width = stroke),
        )
        // Accent arc, rotating
        drawArc(
            color = colors.accent,
            startAngle = rotation - 135f,
            sweepAngle = 90f,
            useCenter = false,
            topLeft = Offset(inset, inset),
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
            trailing = OverlayIcons.bookPlus,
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

/**
 * Hooks for tests and the onboarding demo: when provided, they receive the layout coordinates of
 * the add-to-dictionary action and of every filled action.
 */
val LocalAddWordProbe = compositionLocalOf<((LayoutCoordinates) -> Unit)?> { null }
val LocalFilledActionProbe = compositionLocalOf<((LayoutCoordinates) -> Unit)?> { null }

/**
 * Low-emphasis action: the label in the accent text colour, with an optional leading [icon] and a
 * [trailing] icon turned by [turn] degrees. A non-null [expanded] is announced as the state.
 */
@Composable
internal fun TextAction(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentDescription: String? = null,
    icon: ImageVector? = null,
    trailing: ImageVector? = null,
    turn: Float = 0f,
    expanded: Boolean? = null,
    onClick: () -> Unit,
) {
    val c = LocalOromoColors.current
    val state = expanded?.let {
        stringResource(if (it) R.string.drawer_a11y_expanded else R.string.drawer_a11y_collapsed)
    }
    // A disabled action keeps its place and dims to the muted ink.
    val ink = if (enabled) c.accentText else c.inkMuted
    Row(
        modifier
            .heightIn(min = OverlayDims.touchMin)
            .clip(CircleShape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .semantics {
                if (contentDescription != null) this.contentDescription = contentDescription
                if (state != null) stateDescription = state
            }
            .padding(horizontal = OverlayDims.space3),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = ink)
        Text(text, style = OverlayType.label, color = ink, maxLines = 1)
        if (trailing != null) Icon(trailing, contentDescription = null, modifier = Modifier.size(18.dp).rotate(turn), tint = ink)
    }
}

/**
 * High-emphasis action: the label on a filled accent capsule. [LocalFilledActionProbe], when
 * provided, receives its layout coordinates.
 */
@Composable
internal fun FilledAction(
    text: String,
    enabled: Boolean = true,
    contentDescription: String? = null,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val c = LocalOromoColors.current
    val probe = LocalFilledActionProbe.current
    // The touch target keeps touchMin of height around the buttonH-high capsule.
    Box(
        modifier
            .then(if (probe != null) Modifier.onGloballyPositioned(probe) else Modifier)
            .heightIn(min = OverlayDims.touchMin)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .semantics { if (contentDescription != null) this.contentDescription = contentDescription },
        contentAlignment = Alignment.Center,
    ) {
        Box(
            Modifier
                .height(OverlayDims.buttonH)
                .clip(CircleShape)
                .background(if (enabled) c.accent else c.line)
                .padding(horizontal = OverlayDims.space5),
            contentAlignment = Alignment.Center,
        ) {
            Text(text, style = OverlayType.label, color = if (enabled) c.onAccent else c.inkMuted, maxLines = 1)
        }
    }
}
