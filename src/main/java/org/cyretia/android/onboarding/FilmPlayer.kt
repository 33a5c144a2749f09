/*
 * Runs a timed onboarding film inside a screen that scales a fixed 390x768 stage to fit.
 * FilmPlayer picks a mode and restores a saveable FilmState, then hands that state to FilmClock
 * and FilmScreen. FilmClock is the only code that moves time forward. Taps, swipes, accessibility
 * actions and the replay pill change the state through its own methods. The hairline, live line,
 * glyph and replay pill all redraw from the state's time and playing flag. The mode decides which
 * of these inputs take effect: MOTION ignores swipes, and only MOTION flashes the glyph and fades
 * in the replay pill.
 */
package org.cyretia.android.onboarding

import android.view.accessibility.AccessibilityManager
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs
import org.cyretia.android.R
import org.cyretia.android.ui.badge.motionEnabled
import org.cyretia.android.ui.theme.LocalOromoColors
import org.cyretia.android.ui.theme.OromoIcons
import org.cyretia.android.ui.theme.figtree
import org.cyretia.android.ui.theme.lightColors

/**
 * Plays the onboarding film: picks the mode, keeps saveable playback state, runs the frame
 * clock and draws the screen.
 */
@Composable
fun FilmPlayer(
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    // Any positive value pauses playback; the default 0 leaves it alone.
    pauses: Int = 0,
) {
    val mode = rememberFilmMode()
    // The saver keeps position and playback across configuration changes and process death;
    // start(mode) runs only when nothing was saved.
    val state = rememberSaveable(saver = FilmState.Saver) { FilmState.start(mode) }

    // React to mode changes after restore. The initializer only sees the first composition.
    var last by remember { mutableStateOf(mode) }
    // This runs during composition and calls follow only when the mode differs from the one seen
    // on the previous composition, so an unchanged mode costs nothing.
    if (mode != last) {
        last = mode
        state.follow(mode)
    }

    // The effect is keyed on the value, so it runs again only when pauses changes; repeating the
    // same number does nothing. Zero or negative values never pause, and nothing here ever sets
    // playing back to true.
    LaunchedEffect(pauses) { if (pauses > 0) state.playing = false }

    FilmClock(state)
    FilmScreen(state, mode, onClose, modifier)
}

/** Owns only time: advances the film once per frame while it plays. */
@Composable
fun FilmClock(film: FilmState) {
    // Keyed on playing, so pausing cancels the loop and resuming starts a fresh one with a new
    // time base.
    LaunchedEffect(film.playing) {
        if (!film.playing) return@LaunchedEffect
        // The first frame only records a timestamp, so the first step measures from a real frame
        // and not from zero.
        var last = withFrameNanos { it }
        while (film.playing) withFrameNanos { now ->
            val dt = minOf(0.1f, (now - last) / 1_000_000_000f)
            film.advance(dt)
            last = now
        }
    }
}

/** Picks the film mode from the motion setting and touch exploration. */
@Composable
private fun rememberFilmMode(): FilmMode {
    val ctx = LocalContext.current
    val am = remember(ctx) { ctx.getSystemService(AccessibilityManager::class.java) }
    // The initial value is read once; the listener below keeps it current. With no
    // AccessibilityManager it stays false, so GUIDED is never chosen.
    var touch by remember { mutableStateOf(am?.isTouchExplorationEnabled ?: false) }
    DisposableEffect(am) {
        val listener = AccessibilityManager.TouchExplorationStateChangeListener { touch = it }
        am?.addTouchExplorationStateChangeListener(listener)
        onDispose { am?.removeTouchExplorationStateChangeListener(listener) }
    }
    // Order matters: with motion off and touch exploration on, STILLS wins over GUIDED.
    return when {
        !motionEnabled() -> FilmMode.STILLS
        touch -> FilmMode.GUIDED
        else -> FilmMode.MOTION
    }
}

/**
 * Test tags used by the modifiers below so tests can find the hit area, live node and replay pill.
 */
const val FILM_HIT_TAG = "film.hit"
const val FILM_LIVE_TAG = "film.live"
const val FILM_AGAIN_TAG = "film.again"

/**
 * Fills the area around the scaled stage, so letterboxing matches the stage background.
 */
private val STAGE_GROUND = FilmInk.stage

/**
 * Platform container around the stage: background, status-bar inset, close button and hairline.
 */

@Composable
fun FilmScreen(film: FilmState, mode: FilmMode, onClose: () -> Unit, modifier: Modifier = Modifier) {
    val colors = LocalOromoColors.current
    val scope = rememberCoroutineScope()
    val glyph = remember { Animatable(1f) }
    val glyphSymbol = remember { mutableStateOf<ImageVector?>(null) }
    // The handler compares playing before and after tap, so the glyph flashes only when the tap
    // actually toggled playback. It shows the new state: PlayArrow once playing, Pause once
    // stopped.
    val tapHandler = { val wasPlaying = film.playing; film.tap(mode)
            if (film.playing != wasPlaying) flash(
                mode,
                scope,
                glyphSymbol,
                glyph,
                if (film.playing) OromoIcons.PlayArrow else OromoIcons.pause,
            )
        }
    // Platform shell: ground + insets + the film stage + the close button.
    Column(
        modifier
            .fillMaxSize()
            .background(colors.surface),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Close button and hairline sit above the stage, below the status bar.
        Box(Modifier.windowInsetsPadding(WindowInsets.statusBars).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            Row(Modifier.fillMaxWidth().height(52.dp).padding(horizontal = 4.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // The close button sits outside the stage's cleared semantics, so screen readers
                // can still reach it.
                IconButton(onClick = onClose) { Icon(OromoIcons.close, stringResource(R.string.demo_a11y_close), tint = colors.ink) }
            }
            Hairline(film)
        }
        // Stage: laid out at 390x768 and scaled to fit, anchored top-centre.
        BoxWithConstraints(
            Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(STAGE_GROUND),
            contentAlignment = Alignment.TopCenter,
        ) {
            // The scale is the smaller of the two fits. At 360x900 dp, s = min(0.923, 1.172) =
            // 0.923; at 400x700 dp, s = min(1.026, 0.911) = 0.911.
            val s = minOf(maxWidth.value / Film.W, maxHeight.value / Film.H)
            // Vertical space left below the scaled stage. At 360x900 dp it is 900 - 768*0.923 ≈
            // 191 dp; it is zero whenever height limits the scale.
            val slack = maxHeight.value - Film.H * s
            // The unbounded wrap lets the required 390x768 size exceed the constraints, and
            // graphicsLayer shrinks only the drawing from the top centre. Layout still sees the
            // full size, and everything inside is hidden from accessibility; LiveLine and HitArea
            // stand in for it.
            Box(
                Modifier
                    .wrapContentSize(Alignment.TopCenter, unbounded = true)
                    .requiredSize(390.dp, 768.dp)
                    .graphicsLayer { scaleX = s; scaleY = s; transformOrigin = TransformOrigin(0.5f, 0f) }
                    .clearAndSetSemantics {},
            ) {
                // Keep the host density but pin fontScale to 1 so the stage's text
                // does not follow the system font size.
                val hostDensity = LocalDensity.current
                val stageDensity = Density(density = hostDensity.density, fontScale = 1f)
                CompositionLocalProvider(
                    LocalDensity provides stageDensity,
                    LocalOromoColors provides lightColors, // the stage always uses the light palette
                ) {
                    // The stage always sees the fixed 390x768 dp box and light colours, whatever
                    // the screen or theme.
                    FilmStage(film, s)
                }
            }
            // Platform chrome over the stage.
            HitArea(film, mode, tapHandler)
            // The lambda is passed through, so glyph.value is read inside graphicsLayer and each
            // animation frame redraws the glyph without recomposing this screen.
            PauseGlyph(glyphSymbol.value) { glyph.value }
            // Drawn after HitArea and PauseGlyph, so the live node is last among the overlays. The
            // replay pill's bottom padding is 44*s + slack; at 360x900 dp that is 40.6 + 191 ≈ 232
            // dp, which keeps it 44 stage units above the scaled stage's bottom edge.
            LiveLine(film)
            // Replay button, bottom-centred and lifted by the space left below the scaled stage.
            Again(film, mode, Modifier.align(Alignment.BottomCenter).padding(bottom = (44f * s + slack).dp))
        }
    }
}

/**
 * Only MOTION flashes. Other modes return before the symbol is set, so the glyph never appears
 * there.
 */
private fun flash(mode: FilmMode, scope: CoroutineScope, symbol: MutableState<ImageVector?>, glyph: Animatable<Float, AnimationVector1D>, newSymbol: ImageVector) {
    if (mode != FilmMode.MOTION) return
    symbol.value = newSymbol
    // Snapping to 0 restarts a flash already running. Progress then runs 900 ms linearly to 1,
    // where the glyph's alpha reaches 0; the symbol itself is left set.
    scope.launch { glyph.snapTo(0f); glyph.animateTo(1f, tween(900, easing = LinearEasing)) }
}

@Composable
private fun Hairline(state: FilmState) {
    // Colours come from FilmInk and the light palette, not the current theme.
    val track = FilmInk.hairTrack; val progress = lightColors.brand
    Box(Modifier.fillMaxWidth().height(3.dp)
        .clearAndSetSemantics {}
        .graphicsLayer()
        .drawBehind {
        // The fill fraction is t/68.2 clamped to 0..1; t = 34.1 fills half the width. Reading t
        // inside drawBehind means each frame only redraws this layer, without recomposing it.
        drawRect(color = track); drawRect(color = progress, size = size.copy(width = size.width * (state.t / Film.TOTAL).coerceIn(0f, 1f)))
    })
}

@Composable
private fun HitArea(state: FilmState, mode: FilmMode, tapHandler: () -> Unit) {
    // Hidden once the film has ended in motion mode, where the replay button takes over.
    val ended by remember { derivedStateOf { state.ended } }
    // In MOTION, once ended and paused, the hit area leaves the tree so taps reach the replay pill
    // underneath.
    if (ended && !state.playing && mode == FilmMode.MOTION) return
    val playLabel = stringResource(
        when {
            state.playing -> R.string.film_a11y_pause
            mode == FilmMode.MOTION -> R.string.film_a11y_play
            // In GUIDED, the label says play until t comes within 0.01 of stopAt and says next
            // from then on. A paused STILLS film always says next.
            mode == FilmMode.GUIDED && state.t < state.stopAt - 0.01f -> R.string.film_a11y_play
            else -> R.string.film_a11y_next
        },
    )
    val nextLabel = stringResource(R.string.film_a11y_next)
    val prevLabel = stringResource(R.string.film_a11y_previous)
    Box(
        Modifier
            .fillMaxSize()
            .testTag(FILM_HIT_TAG)
            .pointerInput(mode) { // a tap toggles playback
                // Every tap goes through the shared handler, so a tap and an accessibility click
                // behave the same, glyph flash included.
                detectTapGestures(onTap = { tapHandler() })
            }
            .pointerInput(mode) { // swipe to skip: left = next, right = previous; ignored in motion mode.
                // Drag distance is summed from zero on each start and judged once at the end. For
                // example, -60 dp passes the 48 dp threshold and calls next; +30 dp does nothing.
                var total = 0f
                detectHorizontalDragGestures(
                    onDragStart = { total = 0f },
                    onDragEnd = {
                        val threshold = 48.dp.toPx()
                        if (abs(total) > threshold && mode != FilmMode.MOTION) {
                            if (total < 0) state.next(mode) else state.previous(mode)
                        }
                    },
                    onHorizontalDrag = { _, dx -> total += dx },
                )
            }
            .semantics(mergeDescendants = false) {
                role = Role.Button
                contentDescription = playLabel
                // Returning true reports the click as handled.
                onClick { tapHandler(); true }
                // Outside motion mode, next/previous are also offered as custom actions.
                if (mode != FilmMode.MOTION) {
                    // These actions call the same next/previous as the swipe, so screen-reader
                    // users get the skip without gestures.
                    customActions = listOf(
                        CustomAccessibilityAction(nextLabel) { state.next(mode); true },
                        CustomAccessibilityAction(prevLabel) { state.previous(mode); true },
                    )
                }
            },
    )
}

/** Play/pause symbol flashed over the stage after a tap. */
@Composable
private fun PauseGlyph(icon: ImageVector?, progress: () -> Float) {
    // The glyph appears only after flash has set a symbol; before the first flash in MOTION,
    // nothing is drawn.
    if (icon == null) return
    Box(Modifier.fillMaxSize().clearAndSetSemantics {}, contentAlignment = Alignment.Center) {
        Box(
            Modifier.graphicsLayer {
                // Pops in until 0.18, holds until 0.65, then grows slightly while fading out.
                val p = progress()
                val popIn = 0.18f; val popOut = 0.65f
                // Example: at p = 0.09 the scale is 0.85 and alpha 0.5; at p = 1 the scale is 1.12
                // and alpha 0. The 0.35 is 1 - 0.65, so both ramps end exactly at progress 1.
                val s = if (p < popIn) 0.7f + 0.3f * (p / popIn) else if (p < popOut) 1f else 1f + 0.12f * ((p - popOut) / 0.35f)
                scaleX = s; scaleY = s
                alpha = if (p < popIn) p / popIn else if (p < popOut) 1f else 1f - (p - popOut) / 0.35f
            }.size(76.dp).background(FilmInk.glyph, CircleShape),
            contentAlignment = Alignment.Center,
        ) { Icon(icon, null, tint = lightColors.onBrand, modifier = Modifier.size(34.dp)) }
    }
}

/** The line the polite live region presents: the rendered plate, else the part's `said`. */
@Composable
private fun LiveLine(state: FilmState) {
    // The derived index changes only when t crosses into another part, so this recomposes, and the
    // region is re-announced, once per part rather than every frame.
    val partIndex by remember { derivedStateOf { Film.partAt(state.t) } }
    val part = Film.PARTS[partIndex]
    val plate = part.plate
    val line = if (plate != null) {
        // Line breaks and asterisks are removed from the headline so the spoken text reads as one
        // plain sentence.
        val headline = stringResource(plate.big).replace("\n", " ").replace("*", "")
        val sub = plate.small?.let { stringResource(it) }
        if (sub == null) headline else "$headline $sub"
    } else {
        // Parts without a plate use their `said` line, else the end line.
        stringResource(part.said ?: R.string.film_a11y_end)
    }
    // A separate 1dp node so its content description is announced on its own.
    Box(
        Modifier
            .offset(0.dp, 0.dp)
            .size(1.dp)
            .testTag(FILM_LIVE_TAG)
            .semantics(mergeDescendants = false) {
                // Polite regions are announced when the content description changes, without
                // interrupting current speech.
                liveRegion = LiveRegionMode.Polite
                contentDescription = line
            },
    )
}
@Composable
private fun Again(state: FilmState, mode: FilmMode, modifier: Modifier) {
    // Shown once the film reaches its ending; in motion mode it fades in.
    val shown by remember { derivedStateOf { state.t >= Film.AGAIN } }
    if (!shown) return
    val c = lightColors
    Row(
        modifier
            .graphicsLayer { alpha = if (mode == FilmMode.MOTION) pr(state.t, Film.AGAIN, 67.549995f) else 1f }
            .heightIn(min = 48.dp)
            .clip(CircleShape)
            .background(c.surfaceRaised, CircleShape)
            .border(1.5.dp, c.line, CircleShape)
            .testTag(FILM_AGAIN_TAG)
            .pointerInput(mode) {
                // Tap and accessibility click both call again(mode), so both paths restart the
                // film the same way.
                detectTapGestures(onTap = { state.again(mode) })
            }
            .semantics(mergeDescendants = true) {
                role = Role.Button
                onClick { state.again(mode); true }
            }
            // Horizontal padding inside the pill.
            .padding(start = 18.dp, end = 22.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The icon has no description; merged semantics give the pill the Text's label.
        Icon(OromoIcons.refresh, null, tint = c.brand, modifier = Modifier.size(20.dp))
        Text(
            text = stringResource(R.string.demo_replay),
            color = c.brand,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = figtree,
            maxLines = 1,
        )
    }
}
