/*
 * Draws the floating overlay pill in one of two forms, chosen by model.expanded inside a Surface
 * whose size change is animated between them. Expanded, it is a row of three tappable slots (count
 * disc, suggestion or label text, ignore button) separated by dividers, with the visual order
 * reversed when the model is mirrored. Collapsed, it is a small status disc picked first by
 * justApplied and then by BadgeState. Every animation checks motionEnabled, which reads the system
 * animator setting, and falls back to a snap or a still frame. Long presses in every slot go
 * through one callback that plays haptic feedback first, and a composition local lets tests
 * receive the layout coordinates of the count, fix and ignore slots.
 */
package org.cyretia.android.ui.badge

import android.animation.ValueAnimator
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.traversalIndex
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.cyretia.android.R
import org.cyretia.android.overlay.BadgeState
import org.cyretia.android.ui.overlay.OverlayDims
import org.cyretia.android.ui.overlay.OverlayIcons
import org.cyretia.android.ui.overlay.OverlayType
import org.cyretia.android.ui.theme.BrandMark
import org.cyretia.android.ui.theme.LocalOromoColors

/**
 * Test hook: when provided, receives the layout coordinates of each probed pill part.
 */
val LocalPillProbe = compositionLocalOf<((PillPart, LayoutCoordinates) -> Unit)?> { null }

/**
 * Attaches onGloballyPositioned only when a probe is provided; otherwise the modifier chain comes
 * back unchanged and no layout callback is registered.
 */
private fun Modifier.probe(probe: ((PillPart, LayoutCoordinates) -> Unit)?, part: PillPart): Modifier {
    return if (probe == null) this else onGloballyPositioned { probe(part, it) }
}

/**
 * Test tags that UI tests use to find the suggestion slot and the ignore button.
 */
const val PILL_FIX_TAG = "pill-fix"
const val PILL_TRASH_TAG = "pill-trash"

/** The overlay pill: expanded it shows count, suggestion and ignore; collapsed a status disc. */
@Composable
fun Pill(
    model: PillModel,
    onOpen: () -> Unit,
    onFix: () -> Unit,
    onIgnore: () -> Unit,
    onTap: () -> Unit,
    onLongPress: () -> Unit,
    actions: List<Pair<String, () -> Unit>> = emptyList(),
    shadow: Boolean = true,
) {
    val c = LocalOromoColors.current
    val haptics = LocalHapticFeedback.current
    // Remembered with haptics and onLongPress as keys, so every slot gets the same lambda across
    // recompositions until one of them changes; it plays the long-press haptic before calling
    // onLongPress.
    val fire = remember(haptics, onLongPress) {
        { haptics.performHapticFeedback(HapticFeedbackType.LongPress); onLongPress() }
    }
    // A font scale at or above LARGE_FONT_SCALE switches to the large height and maximum width.
    // For example, 1.3 picks pillHLarge and 1.25 picks pillH.
    val big = LocalDensity.current.fontScale >= LARGE_FONT_SCALE
    val h = if (big) OverlayDims.pillHLarge else OverlayDims.pillH
    val maxW = if (big) OverlayDims.pillMaxWLarge else OverlayDims.pillMaxW
    // Each label/action pair becomes a custom accessibility action whose wrapper runs the action
    // and returns true to report it handled. remember runs once per entry in list order, so the
    // wrappers stay the same while the list keeps its order.
    val custom = actions.map { (label, act) ->
        CustomAccessibilityAction(label, remember(act) { { act(); true } })
    }
    // Read once per composition and used only to pick the resize animation spec below.
    val motion = motionEnabled()
    val shape = CircleShape
    // Collapsed, the pill loses its surface; [RoundPill] draws its own disc.
    val surface = if (model.expanded) c.surfaceRaised else Color.Transparent
    // Shadow appears only when it is requested and the pill is expanded. Collapsed, the disc draws
    // its own shadow through iconModifier in RoundPill.
    val elevation = if (shadow && model.expanded) OverlayDims.shadowPill else 0.dp
    Surface(
        modifier = Modifier.semantics { customActions = custom },
        shape = shape,
        color = surface,
        shadowElevation = elevation,
    ) {
        // Animates the Surface between the size of the collapsed disc and the size of the expanded
        // row over 250 ms, or jumps straight to the new size when motion is off.
        Box(Modifier.animateContentSize(animationSpec = if (motion) tween(250, easing = emphasizedDecelerate) else snap())) {
            if (model.expanded) {
                ExpandedPill(model, h, maxW, onOpen, onFix, onIgnore, fire)
            } else {
                RoundPill(model, shadow, onTap, fire)
            }
        }
    }
}

/**
 * Lays out the expanded row at height h and between h and maxW wide. traversalGroup together with
 * traversalIndex 0, 1 and 2 on the slots keeps the accessibility order count, text, ignore even
 * when mirroring reverses the visual order.
 */
@Composable
private fun ExpandedPill(
    model: PillModel,
    h: Dp,
    maxW: Dp,
    onOpen: () -> Unit,
    onFix: () -> Unit,
    onIgnore: () -> Unit,
    onLongPress: () -> Unit,
) {
    val c = LocalOromoColors.current
    // An empty suggestion counts as none, so the text slot falls back to the open action, the open
    // description and the word label.
    val fix = model.fix?.takeUnless { it.isEmpty() }
    // Plural description built from the issue count. It is used by the count slot and as the text
    // slot's fallback description.
    val openA11y = pluralStringResource(R.plurals.pill_a11y_count, model.issues, model.issues)
    val probe = LocalPillProbe.current
    Row(
        modifier = Modifier
            .height(h)
            .widthIn(min = h, max = maxW)
            .semantics { isTraversalGroup = true },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Count slot, an h-by-h circle. canFocus = false keeps focus off it while its semantics
        // stay readable; a tap opens and a long press goes to the haptic callback.
        val count: @Composable () -> Unit = {
            Box(
                Modifier
                    .size(h)
                    .probe(probe, PillPart.COUNT)
                    .clip(CircleShape)
                    .focusProperties { canFocus = false }
                    .combinedClickable(role = Role.Button, onLongClick = onLongPress, onClick = onOpen)
                    .semantics { contentDescription = openA11y; traversalIndex = 0f },
                contentAlignment = Alignment.Center,
            ) { CountDisc(model.issues, c.error) }
        }

        // Text slot. weight(1f, fill = false) lets it use the remaining width without stretching,
        // so the row shrinks to its content up to maxW. A tap applies the fix when there is one
        // and opens otherwise; a null word is shown and described as an empty string.
        val text: @Composable () -> Unit = {
            val a11y = if (fix != null) stringResource(R.string.pill_a11y_replace, model.word ?: "", fix) else openA11y
            Row(
                Modifier
                    .weight(1f, fill = false)
                    .fillMaxHeight()
                    .focusProperties { canFocus = false }
                    .combinedClickable(
                        role = Role.Button,
                        onLongClick = onLongPress,
                        onClick = if (fix != null) onFix else onOpen,
                    )
                    .semantics { contentDescription = a11y; traversalIndex = 1f }
                    .testTag(PILL_FIX_TAG)
                    .padding(horizontal = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Shows the struck-through word, an arrow, then the fix. In a Row, unweighted
                // children are measured before weighted ones, so the fix keeps its width and the
                // weighted word is the one cut short with an ellipsis when space runs out.
                if (fix != null) {
                    Text(
                        model.word ?: "",
                        Modifier.weight(1f, fill = false),
                        color = c.inkMuted,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = OverlayType.label.copy(textDecoration = TextDecoration.LineThrough),
                    )
                    Text("→", color = c.inkMuted, maxLines = 1, style = OverlayType.label)
                    Text(
                        fix,
                        modifier = Modifier.probe(probe, PillPart.FIX),
                        color = c.fix,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = OverlayType.pillSuggestion.copy(fontSize = 16.sp, lineHeight = 20.sp),
                    )
                } else {
                    // Label fallback order is a non-empty word, then a non-empty category, then
                    // the generic error string. For example, a null word with an empty category
                    // shows pill_cat_error.
                    val label = model.word?.takeUnless { it.isEmpty() } ?: model.category.takeUnless { it.isEmpty() } ?: stringResource(R.string.pill_cat_error)
                    Text(
                        label,
                        color = c.ink,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = OverlayType.pillSuggestion.copy(fontSize = 16.sp, fontWeight = FontWeight.Medium, lineHeight = 20.sp),
                    )
                }
            }
        }

        // Ignore slot, the same circle shape as the count. Its description includes the word, or
        // an empty string when the word is null.
        val bin: @Composable () -> Unit = {
            val a11y = stringResource(R.string.pill_a11y_ignore, model.word ?: "")
            Box(
                Modifier
                    .size(h)
                    .probe(probe, PillPart.IGNORE)
                    .clip(CircleShape)
                    .focusProperties { canFocus = false }
                    .combinedClickable(role = Role.Button, onLongClick = onLongPress, onClick = onIgnore)
                    .semantics { contentDescription = a11y; traversalIndex = 2f }
                    .testTag(PILL_TRASH_TAG),
                contentAlignment = Alignment.Center,
            ) {
                // The icon has no description of its own because the enclosing Box carries it.
                Icon(OverlayIcons.close, contentDescription = null, modifier = Modifier.size(20.dp), tint = c.inkMuted)
            }
        }

        // Thin separator, 1 dp wide and 60% of the row height.
        val divider: @Composable () -> Unit = {
            Box(
                Modifier
                    .width(1.dp)
                    .fillMaxHeight(0.6f)
                    .background(LocalOromoColors.current.line),
            )
        }

        // A mirrored pill reverses the slot order.
        if (model.mirrored) {
            // Only the visual order flips; traversalIndex values stay with their slots.
            bin(); divider(); text(); divider(); count()
        } else {
            count(); divider(); text(); divider(); bin()
        }
    }
}

/** Icon size of the collapsed pill for the model's state. */
fun collapsedIconSize(model: PillModel): Dp = when {
    // justApplied takes priority over any state. OFFLINE and PAUSED get iconStatus and every other
    // state gets iconTiny, so CHECKING without justApplied gives iconTiny.
    model.justApplied -> OverlayDims.icon
    model.state != BadgeState.OFFLINE && model.state != BadgeState.PAUSED -> OverlayDims.iconTiny
    else -> OverlayDims.iconStatus
}

/** Collapsed: the status disc (logo, checking ring, offline, paused) or the applied tick. */
@Composable
private fun RoundPill(model: PillModel, shadow: Boolean, onTap: () -> Unit, onLongPress: () -> Unit) {
    val c = LocalOromoColors.current
    // Description precedence matches the drawing branch below: justApplied first, then the state.
    // For OFFLINE the failure's message resource, or pill_err_other when failure is null, is put
    // into the error string.
    val a11y = when {
        model.justApplied -> stringResource(R.string.pill_a11y_applied)
        model.state == BadgeState.CHECKING -> stringResource(R.string.pill_a11y_checking)
        model.state == BadgeState.OFFLINE -> stringResource(R.string.pill_a11y_error, stringResource(model.failure?.message ?: R.string.pill_err_other))
        model.state == BadgeState.PAUSED -> stringResource(R.string.pill_a11y_paused)
        else -> stringResource(R.string.pill_a11y_idle)
    }
    val iconSize = collapsedIconSize(model)
    // Sizes the visible disc; when shadow is on, the applied tick gets the larger shadowIcon
    // elevation and the other discs shadowTiny.
    val iconModifier = Modifier
        .size(iconSize)
        .then(if (shadow) {
            Modifier.shadow(if (model.justApplied) OverlayDims.shadowIcon else OverlayDims.shadowTiny, CircleShape)
        } else Modifier)
    // The touch target is always tinyTouch whatever the icon size. The polite live region is set
    // only for the applied tick, so that change is announced.
    Box(
        Modifier
            .size(OverlayDims.tinyTouch)
            .focusProperties { canFocus = false }
            .combinedClickable(role = Role.Button, onLongClick = onLongPress, onClick = onTap)
            .semantics {
                contentDescription = a11y
                if (model.justApplied) liveRegion = LiveRegionMode.Polite
            },
        contentAlignment = Alignment.Center,
    ) {
        when {
            model.justApplied -> {
                // Applied: the tick disc pulses 0.8→1.1→1.0 (starts at 1.0 without motion).
                val scale = remember { Animatable(if (motionEnabled()) 0.8f else 1f) }
                // Keyed on Unit, it runs once per entry of the tick branch: 150 ms up to 1.1, then
                // 150 ms back to 1.0, 300 ms in all.
                LaunchedEffect(Unit) {
                    scale.animateTo(1.1f, tween(150, easing = emphasizedDecelerate))
                    scale.animateTo(1.0f, tween(150))
                }
                Box(
                    iconModifier
                        .graphicsLayer { scaleX = scale.value; scaleY = scale.value }
                        .background(c.fix, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(OverlayIcons.tickBold, contentDescription = null, modifier = Modifier.size(16.dp), tint = c.surface)
                }
            }
            // Logo and ring are siblings in the centered Box. The ring's canvas is 8 dp larger
            // than the icon, so it surrounds the logo.
            model.state == BadgeState.CHECKING -> {
                Box(Modifier.then(iconModifier), contentAlignment = Alignment.TopStart) { TinyLogo() }
                CheckingRing(iconSize)
            }
            // OFFLINE shows a warn-coloured disc with a bang glyph and PAUSED an unknown-coloured
            // disc with pause bars, both bordered in surfaceRaised.
            model.state == BadgeState.OFFLINE -> Box(
                Modifier
                    .then(iconModifier)
                    .background(c.warn, CircleShape)
                    .border(1.dp, c.surfaceRaised, CircleShape),
                contentAlignment = Alignment.Center,
            ) { Icon(OverlayIcons.bang, contentDescription = null, modifier = Modifier.size(14.dp), tint = c.warnSoft) }
            model.state == BadgeState.PAUSED -> Box(
                Modifier
                    .then(iconModifier)
                    .background(c.unknown, CircleShape)
                    .border(1.dp, c.surfaceRaised, CircleShape),
                contentAlignment = Alignment.Center,
            ) { Icon(OverlayIcons.pauseBars, contentDescription = null, modifier = Modifier.size(10.dp), tint = c.onBrand) }
            else -> Box(Modifier.then(iconModifier), contentAlignment = Alignment.TopStart) { TinyLogo() }
        }
    }
}

/**
 * Glyph size used inside the tiny logo.
 */
private val TINY_GLYPH = 10.dp

@Composable
private fun TinyLogo() {
    val c = LocalOromoColors.current
    // Always draws the logo at iconTiny with a 1 dp surfaceRaised ring, whatever size the caller's
    // modifier gives.
    Box(Modifier.border(1.dp, c.surfaceRaised, CircleShape), contentAlignment = Alignment.TopStart) {
        Logo(OverlayDims.iconTiny, TINY_GLYPH)
    }
}

/** The brand disc; [dim] greys it out. */
@Composable
fun Logo(size: Dp, glyph: Dp, dim: Boolean = false) {
    val c = LocalOromoColors.current
    // dim swaps the disc to the unknown colour and the mark's second colour from brandGold to
    // onBrand at 70% alpha.
    val vector = BrandMark.of(c.onBrand, if (dim) c.onBrand.copy(alpha = 0.7f) else c.brandGold)
    Box(Modifier.size(size).background(if (dim) c.unknown else c.brand, CircleShape), contentAlignment = Alignment.Center) {
        Image(vector, contentDescription = null, modifier = Modifier.size(glyph))
    }
}

/**
 * Caps the text at two characters: 12 gives "9+", 9 gives "9" and 0 gives "0". Values of 9 or
 * less, negatives included, are shown as they are.
 */
fun countText(issues: Int): String = if (issues > 9) "9+" else "$issues"

/** Count disc: the count swaps with a vertical slide + fade (150 ms); without motion it swaps
 *  instantly. */
@Composable
fun CountDisc(issues: Int, color: Color) {
    val c = LocalOromoColors.current
    Box(
        Modifier
            .size(OverlayDims.disc)
            .background(color, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // Keyed on the capped text, so a change from 10 to 12 shows "9+" both times and runs no
        // transition. With motion, the new text slides up from one height below while the old one
        // slides out one height upward.
        AnimatedContent(
            targetState = countText(issues),
            label = "count",
            modifier = Modifier.testTag(BADGE_COUNT_TAG),
            transitionSpec = {
                if (motionEnabled()) {
                    (slideInVertically(tween(150)) { it } + fadeIn(tween(150))) togetherWith
                        (slideOutVertically(tween(150)) { -it } + fadeOut(tween(150)))
                } else {
                    EnterTransition.None togetherWith ExitTransition.None
                }
            },
        ) { text -> Text(text, color = c.onError, maxLines = 1, style = OverlayType.count) }
    }
}

const val BADGE_COUNT_TAG = "badge-count"

/**
 * Font scale threshold for the large pill dimensions.
 */
private const val LARGE_FONT_SCALE = 1.3f

/** Checking ring: a half arc that spins around the logo; without motion it stays still. */
@Composable
private fun CheckingRing(icon: Dp) {
    val c = LocalOromoColors.current
    // The infinite transition is created only when motion is on. It turns 0 to 360 degrees
    // linearly every 900 ms and restarts, and with motion off the angle stays at 0.
    val spin = if (motionEnabled()) {
        val transition = rememberInfiniteTransition("checking")
        val degrees by transition.animateFloat(
            initialValue = 0f,
            targetValue = 360f,
            animationSpec = infiniteRepeatable(tween(900, easing = LinearEasing), RepeatMode.Restart),
            label = "spin",
        )
        degrees
    } else 0f
    // The canvas extends 4 dp past the icon on every side. The arc's bounds are inset by half the
    // 2 dp stroke so the stroke stays inside the canvas; for a 20 dp icon the canvas is 28 dp and
    // the arc box 26 dp.
    Canvas(Modifier.size(icon + 8.dp).semantics { role = Role.Image }) {
        val stroke = 2.dp.toPx()
        val inset = stroke / 2
        // A 180-degree arc starting at 225 degrees, rotated about the centre by the current spin
        // angle.
        withTransform({ rotate(spin, center) }) {
            drawArc(
                color = c.accent,
                startAngle = 225f,
                sweepAngle = 180f,
                useCenter = false,
                topLeft = Offset(inset, inset),
                size = Size(size.width - 2 * inset, size.height - 2 * inset),
                style = Stroke(width = stroke),
            )
        }
    }
}

/** False when the system's "Remove animations" setting has disabled animators. */
fun motionEnabled(): Boolean = ValueAnimator.areAnimatorsEnabled()

/**
 * Easing curves for tweens. emphasizedDecelerate drives the pill resize and the first step of the
 * tick pulse.
 */
val emphasizedDecelerate = CubicBezierEasing(0.05f, 0.7f, 0.1f, 1.0f)
val EmphasizedAccelerate = CubicBezierEasing(0.3f, 0f, 0.8f, 0.15f)
