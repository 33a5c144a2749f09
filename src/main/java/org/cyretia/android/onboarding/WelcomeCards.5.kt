/*
 * Draws one onboarding card as a pure function of the time t, so the caller runs the whole
 * animation by advancing t, and each element takes its state from fixed time windows. A sentence
 * is typed with marked words, an issue pill pops in and a review drawer slides up. A finger then
 * taps the pill and twice taps the drawer's fix button, while the text and marks switch to their
 * corrected forms. The drawer reports where its fix button is laid out through
 * LocalFilledActionProbe, and fixAt combines that with the card's layout to give the finger its
 * target for the two fix taps.
 */
package org.cyretia.android.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.cyretia.android.R
import org.cyretia.android.overlay.BadgeState
import org.cyretia.android.overlay.LocalFilledActionProbe
import org.cyretia.android.ui.badge.Pill
import org.cyretia.android.ui.badge.PillModel
import org.cyretia.android.ui.theme.LocalOromoColors

// ---------------------------------------------------------------------------
// Review scene: the line is typed with its marks, the issue pill pops in,
// the drawer opens and the finger taps its fix button twice.
// ---------------------------------------------------------------------------

@Composable
fun WelcomeReviewScene(t: Float) {
    val c = LocalOromoColors.current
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
                .alpha(win(t, 0f, 0.3f, 16.800001f, 17.2f)),
        ) {
        // The typed line and its marks, before and after each fix.
        val typed = when {
            // The string is 48 characters long, so the whole line shows once the pr value reaches
            // 1, and toInt truncates, so partial characters never show.
            t < 8.45f -> "Afaan Oromoo Lensa wajin barachun gammachuu dha.".take((pr(t, 0.3f, 2.3f) * 48).toInt())
            // These switch times sit just after the fix taps at 8.40 and 12.20, so the text
            // changes right after the finger lands.
            t < 12.25f -> "Afaan Oromoo Lensa wajjin barachun gammachuu dha."
            else -> "Afaan Oromoo Lensa wajjin barachuun gammachuu dha."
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
                Mark(19, 25, fix = tint(t, 8.4f)),
                Mark(26, 34, true),
            )
            else -> listOf(
                Mark(13, 18, true),
                Mark(26, 35, fix = tint(t, 12.2f)),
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
        val pillIn = pr(t, 2.5f, 2.85f)
        val pillOut = pr(t, 5.05f, 5.25f)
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
        val drawerOpen = eo(pr(t, 5.05f, 5.4500003f))
        val drawerClose = ei(pr(t, 15.9f, 16.199999f))
        val travel = 273f
        // With drawerOpen and drawerClose both 0, or both 1, sheetY is 273 + 119 = 392, below the
        // 380dp card. With drawerOpen 1 and drawerClose 0 it is 119.
        val sheetY = (1f - drawerOpen) * travel + 119f + drawerClose * travel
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
                .requiredSize(464.70587f.dp, height.dp)
                .graphicsLayer {
                    // The top-left origin keeps the scaled drawer's top edge at sheetY.
                    scaleX = 0.68f; scaleY = 0.68f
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
                8.40f to pillFixPos(8.40f),      // drawer fix: wajin -> wajjin
                12.20f to pillFixPos(12.20f),    // drawer fix: barachun -> barachuun
            ),
        )
        }

        // App bar over the top of the card.
        AppBar(Color.White) {}
    }
}
