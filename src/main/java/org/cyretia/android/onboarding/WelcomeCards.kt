/*
 * Holds the text, suggestion lists and timings for the onboarding welcome cards. A sample sentence
 * appears with two misspellings, after one fix and after both, beside the suggestions for each
 * misspelled word, and loop lengths and offsets mark a second sentence's misspelled and corrected
 * word.
 */
package org.cyretia.android.onboarding

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import kotlin.math.roundToInt
import org.cyretia.android.R
import org.cyretia.android.net.WordStatus
import org.cyretia.android.overlay.BadgeState
import org.cyretia.android.overlay.DrawerItem
import org.cyretia.android.overlay.DrawerState
import org.cyretia.android.overlay.FlaggedWord
import org.cyretia.android.overlay.LocalFilledActionProbe
import org.cyretia.android.overlay.ReviewDrawer
import org.cyretia.android.overlay.SheetStop
import org.cyretia.android.overlay.snippet
import org.cyretia.android.policy.ContextWindow
import org.cyretia.android.ui.badge.Logo
import org.cyretia.android.ui.badge.Pill
import org.cyretia.android.ui.badge.PillModel
import org.cyretia.android.ui.overlay.OverlayIcons
import org.cyretia.android.ui.theme.LocalOromoColors

// Drawer at 68% scale.
private const val DRAWER_SCALE = .68f
private const val DRAWER_W = 464.70587f

// Sample sentence with two misspellings ("wajin", "barachun").
const val POST = "Afaan Oromoo Lensa wajin barachun gammachuu dha."

// The sample sentence after the first fix, and after both fixes.
const val POST_A = "Afaan Oromoo Lensa wajjin barachun gammachuu dha."
const val POST_B = "Afaan Oromoo Lensa wajjin barachuun gammachuu dha."
// Suggestions offered for "wajin" and "barachun".
private val WAJIN_FIXES = listOf("wajjin", "waan", "waliin", "wajjiin", "walin")
private val BARACHUN_FIXES = listOf("barachuun", "barachuu", "barachuuf", "baraarun", "baqachuun")
private val OutBubble = Color(0xFFDBE8FF)                  // outgoing bubble fill
const val TAP_LOOP_MS = 12500
const val READY_H = 204f   // final rendered view height
const val READY_STILL = 2.4f
const val READY_LOOP_MS = 6400
// Review loop length in seconds and milliseconds.
const val REVIEW_LOOP_S = 17.2f
/**
 * Multiplying 17.2 by 1000 and truncating with toInt gives 17200.
 */
const val REVIEW_LOOP_MS = (REVIEW_LOOP_S * 1000).toInt()
const val TG_FIXED = "Sanbata, yeroo laaqanaa nan dhufa."
const val TG_TEXT = "Sanbata, yeoo laaqanaa nan dhufa."
private const val TG_WRONG_START = 9   // start of misspelled "yeoo" in TG_TEXT
/**
 * Offsets 9 to 13 cover the four letters of "yeoo" in TG_TEXT.
 */
private const val TG_WRONG_END = 13
/**
 * The end is one past TG_WRONG_END because "yeroo" adds an r.
 */
private const val TG_RIGHT_END = 14    // end of corrected "yeroo" in TG_FIXED
/**
 * Both compose-box texts use this size, so swapping the text does not change the text size.
 */
private val BOX_TEXT = 13.sp

/*
 * Draws an animated chat-screen welcome demo in which every element is computed from the time
 * value t alone, so it keeps no state and any frame can be drawn from its t. Each part reads t
 * through pr, eo and win calls with fixed time bounds.
 */
// ── Welcome tap demo ───────────────────────────────────────────────────────
@Composable
fun WelcomeTapScene(t: Float) {
    Box(Modifier.size(316.dp, 380.dp).background(ChatGround)) {
        // Chat bubbles
        Box(Modifier.size(316.dp, 380.dp).alpha(win(t, 0.0f, 0.3f, 12.1f, Tap.LOOP))) {
            val reveal = eo(pr(t, 8.00f, 8.40f))
            // Worked: reveal 0 gives a column height of 258.dp, and reveal 1 gives 284.dp.
            val yOff   = 122.dp - reveal * 26.dp   // bubbles grow from the bottom, the top stays anchored
            // Bottom-start alignment with unbounded wrapping keeps the bubbles pinned to the
            // column's bottom and lets any overflow spill above it.
            Column(
                modifier = Modifier.offset(12.dp, 0.dp).size(292.dp, 380.dp - yOff).wrapContentSize(Alignment.BottomStart, unbounded = true),
            ) {
                Bubble("Akkam jirta?", false)
                Bubble("Nagaa, Hawi.", true)
                Bubble("Yoom Finfinnee dhufta?", false)
                // Only the last two bubbles get a third argument; this one starts at 8.25, the
                // same time both compose-box branches stop drawing.
                Bubble(TG_FIXED, true, eo(pr(t, 8.25f, 8.599999f)))
                Bubble("Tole, nan si eega.", false, eo(pr(t, Tap.REPLY, 9.75f)))
            }

            // Input box (with the typo and the fix hint)
            ComposeBox(324.dp) {
                when {
                    // Typing
                    t < 5.65f -> {
                        // The typo string is 33 characters, so the count scales to the whole line;
                        // Mark(9, 13) spans "yeoo", and the corrected text uses 9 to 14 for
                        // "yeroo".
                        val shown = (pr(t, Tap.TYPE0, Tap.TYPE1) * 33).toInt().let { TG_TEXT.take(it) }
                        Marked(shown, listOf(Mark(TG_WRONG_START, TG_WRONG_END, t >= Tap.WAVE)), BOX_TEXT)
                    }
                    // Corrected plain text
                    t < 8.25f -> {
                        val fade = 1f - pr(t, Tap.TINT_OUT, 7.8f)
                        Marked(TG_FIXED, listOf(Mark(TG_WRONG_START, TG_RIGHT_END, false, fade)), BOX_TEXT)
                    }
                }
            }
            SendButton(324.dp)
            Disc(290.dp, if (t < 5.6f) 1f - pr(t, 3.1000001f, 3.25f) else pr(t, 7.90f, 8.10f), win(t, 6.0f, 6.2999997f, 7.6f, 7.9f))
            BoxPill(262.dp, pr(t, Tap.PILL_IN, 3.6000001f), pr(t, 5.7f, 6.1f))

            // Finger: the time and place of each of the two taps
            Finger(t, listOf(Tap.FIX to Offset(152f, 286f), Tap.SEND to Offset(282f, 346f)))
        }
        // Drawn last and outside the faded inner Box, so it stays on top and at full opacity.
        // Telegram's app bar: only a logo and a weighted title, so the title fills whatever width
        // the logo leaves.
        AppBar(Color.White) {
            BrandLogo(TELEGRAM, TelegramBlue)
            Text(
                "Telegram",
                Modifier.weight(1.0f),
                color = Ink,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/*
 * Draws chat-style message bubbles and a rounded input box. Bubble measures its text inside a
 * fixed-width slot and reports a height scaled by grow, so a caller moving grow from 0 to 1 fades
 * the bubble in while pushing later content down. ComposeBox puts caller content in a fixed-size,
 * clipped white box at a given vertical offset.
 */
@Composable
private fun Bubble(text: String, out: Boolean, grow: Float = 1f) {
    if (grow <= 0f) return                                  // nothing drawn until it starts growing
    // Outgoing bubbles get the small 4dp corner at bottom-end, incoming ones at bottom-start.
    val shape = if (out) RoundedCornerShape(16.dp, 16.dp, 4.dp, 16.dp)
                else    RoundedCornerShape(16.dp, 16.dp, 16.dp, 4.dp)
    // the reported height (bubble plus top gap) scales with grow, so the
    // bubble fades in while pushing the content below it open
    Box(
        Modifier.alpha(grow).clipToBounds().layout { m, _ ->
            val maxW = 292.dp.roundToPx()
            // Only a maximum width is given and the incoming constraints are ignored, so short
            // text gives a narrow bubble.
            val p = m.measure(Constraints(maxWidth = maxW))
            val gap = 6.dp.toPx()
            // Example: a 40px bubble with a 16px gap at grow 0.5 reports (40+16)*0.5 = 28px, and
            // clipToBounds cuts off the rest; the width is always the full slot.
            layout(maxW, ((p.height + gap) * grow).roundToInt()) {
                // Outgoing bubbles sit at the right edge, at maxW minus their width; the top gap
                // also shrinks with grow.
                p.place(if (out) maxW - p.width else 0, (gap * grow).roundToInt())
            }
        },
        contentAlignment = Alignment.TopStart,
    ) {
        // The 257dp cap keeps the bubble narrower than the 292dp slot, which leaves a margin on
        // the opposite side.
        Text(
            text,
            modifier = Modifier
                .widthIn(max = 257.dp)
                .clip(shape)
                .background(if (out) OutBubble else Color.White, shape)
                .padding(horizontal = 12.dp, vertical = 7.dp),
            color = Ink, fontSize = 14.sp, lineHeight = 20.sp,
        )
    }
}
// Rounded white input box at a fixed height — content clipped
@Composable
private fun ComposeBox(y: Dp, content: @Composable () -> Unit) {
    // Clipping comes after padding, so content larger than the 244 by 44 box is cut at the padded
    // edge.
    Box(
        Modifier.offset(x = 12.dp, y = y).size(width = 244.dp, height = 44.dp)
            .clip(RoundedCornerShape(22.dp)).background(Color.White)
            .padding(horizontal = 14.dp).clipToBounds(),
        contentAlignment = Alignment.CenterStart,
    ) { content() }
}

/*
 * Draws onboarding widgets at absolute offsets: a round send button at a fixed x, and a disc whose
 * logo and tick layers overlap and fade independently by alpha.
 */
/** Round blue send button with a white paper plane, placed at vertical offset [y]. */
@Composable
private fun SendButton(y: Dp) {
    // Clip comes before background so the fill takes the circle shape.
    Box(
        Modifier.offset(260.dp, y).size(44.dp).clip(CircleShape).background(SendBlue),
        contentAlignment = Alignment.Center,
    ) { PaperPlane(Color.White, 20.dp) }
}

/** Disc at ([x], [y]) showing the logo faded by [icon], then a tick badge faded by [tick]. */
@Composable private fun Disc(y: Dp, icon: Float, tick: Float, x: Dp = 14.dp) {
    val c = LocalOromoColors.current
    // A layer at zero alpha is not composed at all. For example, icon=0.5 and tick=0 draws only
    // the half-faded logo.
    if (icon > 0f) {
        Box(Modifier.offset(x, y).alpha(icon), contentAlignment = Alignment.TopStart) { Logo(26.dp, 19.dp) }
    }
    if (tick > 0f) {
        // Drawn after the logo at the same offset, so the tick badge covers it.
        Box(
            Modifier.offset(x, y).size(26.dp).alpha(tick).clip(CircleShape).background(c.fix),
            contentAlignment = Alignment.Center,
        ) { Icon(OverlayIcons.tickBold, null, Modifier.size(16.dp), tint = Color.White) }
    }
}

/*
 * Draws two animated pieces of an onboarding demo: a sample mistake pill that pops in and fades
 * out at a given height, and a fingertip marker that presses and rings at scripted tap times. Both
 * are driven each frame by progress values from the caller and hold no state of their own.
 */
@Composable
private fun BoxPill(top: Dp, inP: Float, out: Float) {
    // Nothing is composed before entry starts or once exit is complete, so inP = 0 or out = 1
    // leaves the slot empty.
    if (inP <= 0f || out >= 1f) return
    Box(
        Modifier
            .offset(x = 12.dp, y = top)
            .graphicsLayer {
                // Exit shrinks the pill by up to 10%; at out = 0.5 the pop value is multiplied by
                // 0.95.
                val s = pop(inP) * (1f - 0.10f * out)
                scaleX = s; scaleY = s
                // Opacity rises with inP and falls with out; inP 1 and out 0.25 give 0.75.
                alpha = (1f - out) * inP
                // Scaling is anchored at the bottom-left corner.
                transformOrigin = TransformOrigin(0f, 1f)
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // All five handlers are empty, so the demo pill ignores taps.
        Pill(PillModel(BadgeState.ISSUES, 1,
            stringResource(R.string.pill_cat_error), "yeoo", "yeroo"),
            {}, {}, {}, {}, {})
    }
}

/** Translucent finger circle that shrinks on press, plus an expanding accent ring at the active tap. */
@Composable private fun BoxScope.Finger(t: Float, taps: List<Pair<Float, Offset?>>) {
    val c = LocalOromoColors.current
    // Picks the latest tap whose window, from 0.5 before to 0.6 after its time, contains t. With
    // taps at 1.0 and 1.4 and t = 1.3, the tap at 1.4 wins; if no window matches, nothing is
    // drawn.
    val active = taps.lastOrNull { t > it.first - 0.5f && t < it.first + 0.6f } ?: return
    val tt = active.first
    val pos = active.second ?: return
    Canvas(Modifier.matchParentSize()) {
        val a = win(t, tt - 0.45f, tt - 0.25f, tt + 0.15f, tt + 0.35f)
        val press = 1f - 0.20f * win(t, tt - 0.10f, tt, tt, tt + 0.15f)
        val p = pr(t, tt, tt + 0.50f)
        // Tap positions are stored in dp and converted to pixels here.
        val cx = Offset(pos.x.dp.toPx(), pos.y.dp.toPx())
        if (a > 0f) drawCircle(Ink.copy(alpha = 0.24f * a), 14.dp.toPx() * press, cx)
        // Ring radius is 22 dp times (0.6 + p), and its alpha falls as p rises.
        if (p > 0f && p < 1f) drawCircle(c.accent.copy(alpha = 0.9f * (1f - p)), 22.dp.toPx() * (0.6f + p), cx, style = Stroke(3.dp.toPx()))
    }
}

/*
 * Draws one onboarding card as a pure function of the time t, so the caller runs the whole
 * animation by advancing t, and each element takes its state from fixed time windows. A sentence
 * is typed with marked words, an issue pill pops in and a review drawer slides up. A finger then
 * taps the pill and twice taps the drawer's fix button, while the text and marks switch to their
 * corrected forms. The drawer reports where its fix button is laid out through
 * LocalFilledActionProbe, and fixAt combines that with the card's layout to give the finger its
 * target for the two fix taps.
 */
// ---------------------------------------------------------------------------
// Review scene: the line is typed with its marks, the issue pill pops in,
// the drawer opens and the finger taps its fix button twice.
// ---------------------------------------------------------------------------

@Composable
fun WelcomeReviewScene(t: Float) {
    // Used twice: to turn the drawer's dp height into pixels for Drawer, and as the raw density
    // factor passed to fixAt.
    val density = LocalDensity.current

    // Where the scene and the drawer's fix button are laid out, so the finger
    // can tap the fix button where it really is.
    val sceneLayout = remember { mutableStateOf<LayoutCoordinates?>(null) }
    // Stays null until the drawer is composed and its probe callback fires, so the fix-tap targets
    // can be null early on.
    val fixButtonLayout = remember { mutableStateOf<LayoutCoordinates?>(null) }

    // The white card with the app bar over its top edge, and the animation inside.
    Box(
        modifier = Modifier
            .size(316.dp, 380.dp)
            .background(Color.White)
            .onGloballyPositioned { sceneLayout.value = it },
    ) {
        // Everything except the app bar sits inside this box, so the opacity computed by win
        // applies to all of the card except the app bar.
        Box(
            modifier = Modifier
                .size(316.dp, 380.dp)
                .alpha(win(t, 0f, 0.3f, 16.800001f, Review.LOOP)),
        ) {
        // The typed line and its marks, before and after each fix.
        val typed = when {
            // The string is 48 characters long, so the whole line shows once the pr value reaches
            // 1, and toInt truncates, so partial characters never show.
            t < 8.45f -> POST.take((pr(t, Review.TYPE0, Review.TYPE1) * 48).toInt())
            // These switch times sit just after the fix taps at 8.40 and 12.20, so the text
            // changes right after the finger lands.
            t < 12.25f -> POST_A
            else -> POST_B
        }
        // The numbers line up with the text as start and end-exclusive character offsets: 13–18 is
        // Lensa, 19–24 is wajin and 25–33 is barachun, so edit them together with the strings.
        val marks = when {
            t < 8.45f -> listOf(
                Mark(13, 18, true),
                Mark(19, 24, true),
                Mark(25, 33, true),
            )
            // Inserting one j into wajin shifts every later word by one, so wajjin spans 19–25 and
            // barachun 26–34. After the second fix barachuun spans 26–35, and the Lensa mark
            // stays.
            t < 12.25f -> listOf(
                Mark(13, 18, true),
                Mark(19, 25, fixed = tint(t, Review.FIX1)),
                Mark(26, 34, true),
            )
            else -> listOf(
                Mark(13, 18, true),
                Mark(26, 35, fixed = tint(t, Review.FIX2)),
            )
        }
        // A width of 284 leaves 16dp on each side of the 316dp card.
        Box(
            modifier = Modifier
                .offset(16.dp, 66.dp)
                .size(284.dp, 60.dp),
        ) { Marked(typed, marks, 16.sp, true) }

        // The disc fades out as the issue pill pops in.
        Disc(130.dp, 1f - pr(t, 2.45f, 2.6f), 0f, 16.dp)

        // The issue pill pops in, then fades as the drawer opens.
        val pillIn = pr(t, Review.PILL_IN, 2.85f)
        val pillOut = pr(t, Review.OPEN, 5.25f)
        // Outside this window the pill is removed from composition rather than drawn at zero
        // alpha.
        if (pillIn > 0f && pillOut < 1f) {
            Box(
                modifier = Modifier
                    .offset(12.dp, 124.dp)
                    .graphicsLayer {
                        val p = pop(pillIn)
                        scaleX = p; scaleY = p
                        alpha = (1f - pillOut) * pillIn
                        // Scaling from the top-left corner keeps the pill anchored at its offset
                        // while it grows.
                        transformOrigin = TransformOrigin(0f, 0f)
                    },
            ) {
                // A static, non-interactive pill.
                Pill(
                    PillModel(
                        BadgeState.ISSUES,
                        3,
                        stringResource(R.string.pill_cat_error),
                        "wajin",
                        "wajjin",
                    ),
                    {},
                    {},
                    {},
                    {},
                    {},
                )
            }
        }

        // The drawer slides up from below the card and back down at the end.
        val drawerOpen = eo(pr(t, Review.OPEN, 5.4500003f))
        val drawerClose = ei(pr(t, Review.SHUT, 16.199999f))
        val travel = 273f
        // With drawerOpen and drawerClose both 0, or both 1, sheetY is 273 + 119 = 392, below the
        // 380dp card. With drawerOpen 1 and drawerClose 0 it is 119.
        val sheetY = (1f - drawerOpen) * travel + Review.DRAWER_TOP + drawerClose * travel
        val drawerVisible = drawerOpen > 0f && drawerClose < 1f
        if (drawerVisible) {
        // The drawer is laid out at full size and drawn at 0.68 scale, so it
        // fills the card's width.
        val height = 387.82352f
        // At 0.68 scale, 464.70587 becomes about 316, the card's width. wrapContentSize with
        // unbounded lets requiredSize exceed the card's constraints, and Drawer gets the unscaled
        // height in pixels.
        Box(
            modifier = Modifier
                .offset(0.dp, sheetY.dp)
                .wrapContentSize(Alignment.TopStart, unbounded = true)
                .requiredSize(DRAWER_W.dp, height.dp)
                .graphicsLayer {
                    // The top-left origin keeps the scaled drawer's top edge at sheetY.
                    scaleX = DRAWER_SCALE; scaleY = DRAWER_SCALE
                    transformOrigin = TransformOrigin(0f, 0f)
                },
        ) {
            // The drawer reports where its fix button is laid out.
            CompositionLocalProvider(
                LocalFilledActionProbe provides { coords ->
                    fixButtonLayout.value = coords
                },
            ) { Drawer(t, with(density) { height.dp.toPx() }) }
        }
        }

        // Finger: a fixed point for the pill, the drawer's fix button for the fixes.
        val onPill = fixAt(sceneLayout.value, fixButtonLayout.value, density.density)
        // Remembered without keys, so recorded positions survive every recomposition for the life
        // of the scene.
        val fixPressed = remember { mutableMapOf<Float, Offset>() }
        // Keyed on t, the lambda is rebuilt every frame, but it reads and writes the same map.
        val pillFixPos = remember(t, onPill, fixPressed) {
            // Until a tap's time, track the live fix button; from then on,
            // keep the position it had last.
            fun (stamp: Float): Offset? {
                // Each frame before a stamp overwrites that stamp's entry, so the entry ends as
                // the last position seen before the tap time, and later drawer movement does not
                // move the finger.
                if (t < stamp && onPill != null) fixPressed[stamp] = onPill
                // If no position was recorded before the stamp, this falls back to the live
                // position, which may still be null.
                return fixPressed[stamp] ?: onPill
            }
        }
        // The first tap uses a fixed point, while the two fix taps use positions derived from the
        // drawer's reported fix button.
        Finger(
            t,
            taps = listOf(
                5.0f to Offset(36f, 148f),       // status pill -> opens the review drawer
                Review.FIX1 to pillFixPos(Review.FIX1),      // drawer fix: wajin -> wajjin
                Review.FIX2 to pillFixPos(Review.FIX2),    // drawer fix: barachun -> barachuun
            ),
        )
        }

        // App bar over the top of the card. The weighted column takes all row width left after the
        // logo and button, pushing the button to the row's end.
        AppBar(Color.White) {
            BrandLogo(FACEBOOK, FacebookBlue)
            Column(
                Modifier.weight(1.0f),
                Arrangement.Top,
                Alignment.Start,
            ) {
                // The title's 20 sp line height plus the subtitle's 14 sp gives 34, matching the
                // 34 dp button at default font scale.
                Text(
                    "Create post",
                    color = Ink,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 20.sp,
                )
                Text(
                    "Facebook · Caalaa · Public",
                    color = Muted,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 14.sp,
                )
            }
            Box(
                Modifier.size(52.dp, 34.dp).clip(CircleShape).background(PostBlue),
                contentAlignment = Alignment.Center,
            ) {
                // Clipping the 52 by 34 dp box to CircleShape gives a pill with 17 dp end radii,
                // and the 18 dp glyph sits centered in it.
                PaperPlane(Color.White, 18.dp)
            }
        }
    }
}

/*
 * Renders a still, time-driven demo of the review drawer for onboarding. A time value t selects
 * one of five phases, and each phase gets a hand-built DrawerState that shows the flagged words
 * before and after fixes land. drawerItem turns a sentence, a start offset and a word into a
 * DrawerItem. fixAt places a button's centre in scene coordinates. ReadyCard wraps its detail
 * content in a fixed-ratio stage.
 */
/** How much of the flag tint remains after the fix at [fixAt]. */
private fun tint(t: Float, fixAt: Float) = 1f - pr(t, fixAt + 2f, fixAt + 2f + 0.8f)

/** Centre of [button] within [scene], divided by [density]. Null until both are measured and attached. */
private fun fixAt(scene: LayoutCoordinates?, button: LayoutCoordinates?, density: Float): Offset? {
    // Returns null when either layout is missing or detached, so callers must handle a frame
    // without a position.
    if (scene == null || button == null || !scene.isAttached || !button.isAttached) return null
    // Maps the button's own centre into the scene's coordinate space before dividing by density.
    val center = scene.localPositionOf(button, Offset(button.size.width / 2f, button.size.height / 2f))
    return Offset(center.x / density, center.y / density)
}

/**
 * The real ReviewDrawer mounted on a still state per time window.
 */
@Composable
private fun Drawer(t: Float, sheetPx: Float) {
    // Each phase is a half-open window: for example, t = 8.7 falls in phase 1 and t = 12.8 falls
    // in phase 4.
    val phase = when {
        t < Review.FIX1 -> 0   // first sheet, wajin focused
        t < 9.0f -> 1   // first fix applied
        t < Review.FIX2 -> 2  // barachun sheet
        t < 12.8f -> 3  // second fix
        else -> 4       // Lensa sheet
    }
    // Keyed on phase and sheetPx, so the state is rebuilt only when the window or sheet height
    // changes, not on every t.
    val state = remember(phase, sheetPx) {
        // The offset 19 is where "wajin" begins, after "Afaan " (6 characters) and "Oromoo Lensa "
        // (13).
        val wajin = drawerItem(POST, 19, "wajin", WordStatus.ERROR, WAJIN_FIXES)
        val post = when (phase) {
            0 -> POST
            1, 2 -> POST_A
            else -> POST_B
        }
        // Once "wajin" becomes "wajjin", the sentence grows by one character, so "barachun" moves
        // from 25 to 26.
        val bar = drawerItem(post, if (phase == 0) 25 else 26, "barachun", WordStatus.ERROR, BARACHUN_FIXES)
        // "Lensa" sits at 13, before both fixes, so its offset never shifts.
        val lensa = drawerItem(post, 13, "Lensa", WordStatus.WARN, emptyList())
        DrawerState().apply {
            heightPx = sheetPx
            screenPx = sheetPx.toInt()
            stop = SheetStop.EXPANDED
            when (phase) {
                // Phase 0 lists all three items and focuses the first.
                0 -> { items = listOf(wajin, bar, lensa); focusedKey = wajin.key }
                1 -> {
                    items = listOf(
                        wajin.copy(applied = "wajjin", next = "barachun"),
                        bar, lensa,
                    )
                    focusedKey = bar.key
                }
                // Each fixed item is shown corrected for one phase, then dropped from the list in
                // the next.
                2 -> { items = listOf(bar, lensa); focusedKey = bar.key }
                3 -> {
                    items = listOf(bar.copy(applied = "barachuun", next = "Lensa"), lensa)
                    focusedKey = lensa.key
                }
                else -> { items = listOf(lensa); focusedKey = lensa.key }
            }
        }
    }
    // Decorative still-state demo: the real drawer, not a live tour.
    ReviewDrawer(state, rememberLazyListState(), StillActions)
}

/**
 * The span end is start plus the word length, so "barachun" at 26 ends at 34.
 */
fun drawerItem(text: String, start: Int, word: String, status: WordStatus, fixes: List<String>): DrawerItem =
    DrawerItem(
        flagged = FlaggedWord(word, word.lowercase(), start, start + word.length, status, ContextWindow(emptyList(), emptyList())),
        snippet = snippet(text, start, start + word.length),
        suggestions = fixes,
    )

// ── the ready card ──────────────────────────────────────────────────────────

@Composable
fun ReadyCard(playing: Boolean = false, modifier: Modifier = Modifier, described: String? = null) {
    DemoStage(modifier.aspectRatio(1.5490196f), described, READY_H) {
        StageText { ReadyCardDetail(playing) }
    }
}

/*
 * Draws one animated welcome-card scene: a chat window with a received bubble, a compose box
 * holding a marked word, a send button, a disc, a pill and a tapping finger. Every element is
 * driven by the single time value t, so the caller animates the scene by advancing t. At 3.45 the
 * compose text switches to its corrected form.
 */
@Composable
fun ReadyScene(t: Float) {
    // The chat window is the full welcome-card size, with the app bar drawn over it.
    Box(
        modifier = Modifier.size(316.dp, 204.dp).background(ChatGround),
        contentAlignment = Alignment.TopStart,
    ) {
        // The fades for all the content happen on this inner box, while the app bar stays outside
        // it.
        Box(
            modifier = Modifier.size(316.dp, 204.dp).alpha(win(t, 0.0f, 0.3f, 6.0f, Ready.LOOP)),
            contentAlignment = Alignment.TopStart,
        ) {
            // A received bubble.
            Box(
                modifier = Modifier.offset(12.dp, 58.dp),
                contentAlignment = Alignment.TopStart,
            ) { Bubble("Yoom Finfinnee dhufta?", false) }

            // "yeoo" is marked at first; after the tap the corrected "yeroo"
            // carries a mark that fades out.
            ComposeBox(y = 152.dp) {
                // Before 3.45 the original text is shown; 9 to 13 spans "yeoo", which follows the
                // nine characters of "Sanbata, ".
                if (t < 3.45f) {
                    Marked(TG_TEXT, listOf(Mark(TG_WRONG_START, TG_WRONG_END, true)), BOX_TEXT)
                } else {
                    // The corrected text widens the span to 9 to 14 to cover "yeroo".
                    Marked(
                        TG_FIXED,
                        listOf(Mark(TG_WRONG_START, TG_RIGHT_END, false, 1f - pr(t, Ready.TINT_OUT, 5.7000003f))), BOX_TEXT,
                    )
                }
            }
            SendButton(y = 152.dp)

            // The disc icon fades out early and comes back after the correction.
            val discIcon =
                if (t < 3.4f) 1f - pr(t, 0.9f, 1.05f) else pr(t, 5.0f, 5.2f)
            Disc(y = 118.dp, icon = discIcon, tick = win(t, 3.8000002f, 4.1f, 4.8f, 5.0f))
            BoxPill(top = 98.dp, inP = pr(t, Ready.PILL_IN, 1.4f), out = pr(t, 3.5f, 3.9f))

            // The finger's only entry pairs time 3.4 with the point 152, 122.
            Finger(t, listOf(Ready.TAP to Offset(152f, 122f)))
        }
        // The app bar is drawn last, so it sits over the chat content.
        AppBar(Color.White) {}
    }
}

/*
 * Private composables that each make exactly one call to a single onboarding composable, passing
 * their parameters through unchanged. They keep no state and need no call order, and several have
 * identical bodies.
 */
// Restart helpers: each re-runs its scene composable with the same arguments.
@Composable
private fun boxPillRestart17(top: Dp, inP: Float, out: Float) {
    // The arguments go by position, so if BoxPill reorders its three Float parameters, this still
    // compiles but passes the wrong values.
    BoxPill(top, inP, out)
}

@Composable
private fun boxPillRestart31(top: Dp, inP: Float, out: Float) {
    // The body matches boxPillRestart17, so an edit to one does not reach the other.
    BoxPill(top, inP, out)
}

@Composable
private fun bubbleRestart4(text: String, out: Boolean, grow: Float) {
    Bubble(text, out, grow)
}

@Composable
private fun bubbleRestart9(text: String, out: Boolean, grow: Float) {
    Bubble(text, out, grow)
}

@Composable
private fun composeBoxRestart11(y: Dp, content: @Composable () -> Unit) {
    ComposeBox(y, content)
}

@Composable
private fun discRestart16(y: Dp, icon: Float, tick: Float, x: Dp) {
    Disc(y, icon, tick, x)
}

@Composable
private fun drawerRestart73(t: Float, sheetPx: Float) {
    Drawer(t, sheetPx)
}

@Composable
private fun fingerRestart33(scope: BoxScope, t: Float, taps: List<Pair<Float, Offset>>) {
    // Finger is a BoxScope extension, so the scope is taken as an ordinary parameter and used as
    // the receiver, which lets this helper be called outside a Box.
    scope.Finger(t, taps)
}

@Composable
private fun fingerRestart34(scope: BoxScope, t: Float, taps: List<Pair<Float, Offset>>) {
    scope.Finger(t, taps)
}

@Composable
private fun fingerRestart37(scope: BoxScope, t: Float, taps: List<Pair<Float, Offset>>) {
    scope.Finger(t, taps)
}

@Composable
private fun readyCardRestart74(playing: Boolean, modifier: Modifier, described: String) {
    // The modifier is handed to ReadyCard unchanged.
    ReadyCard(playing, modifier, described)
}

@Composable
private fun readySceneRestart78(t: Float) {
    ReadyScene(t)
}

@Composable
private fun sendButtonRestart13(y: Dp) {
    SendButton(y)
}

@Composable
private fun welcomeReviewSceneRestart70(t: Float) {
    WelcomeReviewScene(t)
}

@Composable
private fun welcomeTapSceneRestart3(t: Float) {
    WelcomeTapScene(t)
}
