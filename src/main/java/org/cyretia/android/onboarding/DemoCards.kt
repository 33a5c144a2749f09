/*
 * Draws animated demo scenes on a fixed 316×380 dp stage and scales each one to whatever width it
 * is given. DemoCardView places a scene inside DemoStage, which clips, borders, scales and
 * flattens semantics, and inside StageText, which pins the font scale and blocks touches. Scenes
 * are driven by a progress value from clock, shaped into timed phases with ramp, window and pop;
 * AppsScene is one such scene. The shared parts (header bar, round mark, paper plane, and text
 * with highlighted fixes and wavy error underlines) all lay out in stage units, and their vector
 * paths are parsed once into top-level values or the MARKS cache.
 */
package org.cyretia.android.onboarding

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import org.cyretia.android.ui.badge.Logo
import org.cyretia.android.ui.badge.motionEnabled
import org.cyretia.android.ui.theme.LocalOromoColors
import org.cyretia.android.ui.theme.lightColors

const val FACEBOOK = "M13.3 24v-8.3h2.8l.4-3.3h-3.2v-2.1c0-.9.3-1.6 1.6-1.6h1.7V5.8c-.3 0-1.3-.1-2.5-.1-2.5 0-4.2 1.5-4.2 4.3v2.4H7.1v3.3h2.8V24z"
const val TELEGRAM = "M5.4 11.8l11.6-4.5c.5-.2 1 .1.8.9l-2 9.3c-.1.6-.5.8-1 .5l-3-2.2-1.4 1.4c-.2.2-.3.3-.6.3l.2-3.1 5.6-5c.2-.2 0-.3-.4-.1l-6.9 4.3-3-.9c-.6-.2-.7-.6.1-.9z"

/** Stage size, in dp, that every scene draws in. */
const val STAGE_W = 316f
const val STAGE_H = 380f

/**
 * Fixed colors that do not change with the theme, so scenes look the same on every device.
 */
val Ink = Color(0xFF1A1C19)
val Muted = Color(0xFF5C635B)
val ChatGround = Color(0xFFE7ECE4)
val TelegramBlue = Color(0xFF29A9EB)
val SendBlue = Color(0xFF2F8FDB)
val FacebookBlue = Color(0xFF0866FF)
val PostBlue = Color(0xFF2F6FDB)

/**
 * A demo card's scene, shown at the stage's aspect ratio.
 */
@Composable
fun DemoCardView(card: DemoCard, playing: Boolean, modifier: Modifier = Modifier) {
    // The aspect ratio 316/380 ≈ 0.83 gives the box the stage's shape, so DemoStage's scaled scene
    // fills it exactly; a 158 dp wide card is 190 dp tall.
    DemoStage(modifier.aspectRatio(STAGE_W / STAGE_H)) { StageText { demoCardScene(playing, card) } }
}

/**
 * The scene of [card]: looping over the card's clock while [playing] and motion is on, otherwise
 * held at the card's still. TAP and REVIEW run in seconds of their loop, APPS in loop progress.
 */
@Composable
fun demoCardScene(playing: Boolean, card: DemoCard) {
    val p = if (playing && motionEnabled()) clock(card.loopMs) else card.still
    when (card) {
        // The stills give 0.368 × 12.5 = 4.6 s and 0.3837 × 17.2 = 6.6 s.
        DemoCard.TAP -> WelcomeTapScene(p * card.loopMs / 1000f)
        DemoCard.REVIEW -> WelcomeReviewScene(p * card.loopMs / 1000f)
        DemoCard.APPS -> AppsScene(p)
    }
}

/** The ready card's scene. */
@Composable
fun ReadyCardDetail(playing: Boolean) {
    // While playing, loop over a 6.4 s clock; otherwise show a fixed frame.
    val t = if (playing && motionEnabled()) clock(READY_LOOP_MS) * Ready.LOOP else READY_STILL
    // With motion disabled, the scene stays frozen at 2.4 even while playing.
    ReadyScene(t)
}

/** Renders [scene] with a font scale of 1 and with touches kept away from it. */
@Composable
fun StageText(scene: @Composable () -> Unit) {
    // Only the font scale is replaced. Pixel density stays the same, so dp sizes still match the
    // screen while sp now equals dp.
    val density = LocalDensity.current
    // Pin the font scale so scene text keeps its fixed layout.
    CompositionLocalProvider(LocalDensity provides Density(density.density, 1f)) {
        // The touch-blocking Box comes after the scene, so it sits on top and matches the scene's
        // bounds.
        Box {
            scene()
            // Swallows touches so the scene can't be interacted with.
            Box(
                Modifier.matchParentSize().pointerInput(Unit) {
                    awaitPointerEventScope {
                        // This loop never returns. It ends only when the pointerInput coroutine is
                        // cancelled as the Box leaves composition. Being on top keeps the scene
                        // from reacting; the changes stay unconsumed, so the pager still swipes.
                        while (true) awaitPointerEvent()
                    }
                },
            )
        }
    }
}

/**
 * Draws [scene] at its fixed size and scales it as a whole to the available width.
 *
 * @param height the scene's height in stage units.
 */
@Composable
fun DemoStage(
    modifier: Modifier,
    described: String? = null,
    height: Float = STAGE_H,
    scene: @Composable () -> Unit,
) {
    // Clip and border use the same 20 dp shape. clearAndSetSemantics removes every child's
    // semantics, so with described null the stage is one node with no description.
    val stage = modifier
        .clip(RoundedCornerShape(20.dp))
        .border(1.dp, lightColors.line, RoundedCornerShape(20.dp))
        .clearAndSetSemantics { if (described != null) contentDescription = described } // one described node for the whole stage

    BoxWithConstraints(stage) {
        // Dividing Dp by Dp gives a plain Float: a 158 dp width gives 0.5, and 632 dp gives 2.
        val scale = maxWidth / STAGE_W.dp
        // The unbounded wrapContentSize lets requiredSize keep the full stage size even when it is
        // larger than the box. The graphicsLayer then scales only the drawing about the top-left
        // corner, so the scene lands flush with the clipped corner.
        Box(
            Modifier
                .wrapContentSize(Alignment.TopStart, unbounded = true) // keep the scene's fixed size…
                .requiredSize(STAGE_W.dp, height.dp)
                .graphicsLayer { scaleX = scale; scaleY = scale; transformOrigin = TransformOrigin(0f, 0f) },
        ) {
            // Scenes always use the light palette.
            CompositionLocalProvider(LocalOromoColors provides lightColors) { scene() }
        }
    }
}

/** 0→1 over [loopMs], linear, restarting each loop. */
@Composable
fun clock(loopMs: Int): Float =
    rememberInfiniteTransition(label = "demo")
        .animateFloat(0f, 1f, infiniteRepeatable(tween(loopMs, easing = LinearEasing)), label = "p")
        .value

/** Progress of [p] from [a] to [b], clamped to 0..1. */
fun ramp(p: Float, a: Float, b: Float) = ((p - a) / (b - a)).coerceIn(0f, 1f)

/** Rises from 0 to 1 across [a]..[b], then falls back to 0 across [c]..[d]. */
fun window(p: Float, a: Float, b: Float, c: Float, d: Float) = ramp(p, a, b) * (1f - ramp(p, c, d))

/** An ease-out-back curve with overshoot, mapped into 0.5..1. */
fun pop(x: Float): Float {
    // At x = 0 the formula also gives 0.5, so this early return adds no jump. Inside the range the
    // curve overshoots: x = 0.5 gives t = −0.5 and 0.25·0.35 + 1 = 1.0875, which maps to about
    // 1.044.
    if (x <= 0f) return 0.5f
    if (x >= 1f) return 1f
    val s = 1.7f
    val t = x - 1f
    return (t * t * ((1 + s) * t + s) + 1f) * 0.5f + 0.5f
}

/**
 * Five apps each send a line down to the store. An app is lit while its line draws, and the store
 * logo pulses as each line arrives. Lane i runs [p] shifted by i/5 of the loop.
 */
@Composable
fun AppsScene(p: Float) {
    val c = LocalOromoColors.current
    val lanes = 5
    // The delay of 0.2 equals 1/lanes, so the five lanes are spaced evenly around one loop.
    val delay = 0.2f

    Box(Modifier.size(STAGE_W.dp, STAGE_H.dp).background(c.surfaceContainer)) {
        Canvas(Modifier.size(STAGE_W.dp, STAGE_H.dp)) {
            // Canvas draws in pixels, so every stage coordinate is multiplied by the pixel density
            // u.
            val u = density
            for (i in 0 until lanes) {
                val path = curve(i, u)
                drawPath(path, Color(0xFFD4DBD2), style = Stroke(width = 2f * u))
                // Kotlin's % keeps the sign of the dividend, so the extra +1 and % 1 fold
                // negatives into 0..1. With p = 0.1 and i = 2, the value goes −0.3 → −0.3 → 0.7 →
                // 0.7.
                val d = ((p - i * delay) % 1f + 1f) % 1f
                val grow = ramp(d, 0f, 0.15f)
                // A lane draws only while d < 0.22; for the rest of its cycle only the grey base
                // line is shown.
                val life = 1f - ramp(d, 0.15f, 0.22f) // fades out from 15% to 22%
                if (grow > 0f && life > 0f) {
                    // The measure is rebuilt every frame for each active lane, because the path
                    // depends on the current density.
                    val m = PathMeasure().apply { setPath(path, false) }
                    val seg = Path()
                    m.getSegment(0f, m.length * grow, seg, true) // the first `grow` fraction of the line
                    drawPath(seg, c.accent.copy(alpha = life), style = Stroke(width = 3f * u, cap = StrokeCap.Round))
                }
            }
        }

        for (i in 0 until lanes) {
            val d = ((p - i * delay) % 1f + 1f) % 1f
            // Each tile grows to scale 1.10 while lit, which overlaps the first 12% of its line's
            // growth.
            val lit = 1f - ramp(d, 0.12f, 0.2f) // fully lit until 12%, off by 20%

            Box(
                Modifier
                    .offset(x = (18 + i * 58).dp, y = 64.dp)
                    .graphicsLayer { val s = 1f + 0.10f * lit; scaleX = s; scaleY = s }
                    .size(48.dp)
                    .shadow(2.dp, RoundedCornerShape(12.dp))
                    .background(Color.White, RoundedCornerShape(12.dp))
                    .border(3.dp, c.accent.copy(alpha = lit), RoundedCornerShape(12.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Canvas(Modifier.size(24.dp)) { appGlyph(i) }
            }
        }

        // The store pulses as each line arrives.
        val beat = (0 until lanes).maxOf { ramp(((p - it * delay) % 1f + 1f) % 1f, 0.14f, 0.17f) *
            (1f - ramp(((p - it * delay) % 1f + 1f) % 1f, 0.17f, 0.24f)) }
        // Every lane's line ends at x 158, y 250; this offset puts the logo's top edge at y 250.
        Box(
            Modifier
                .offset(x = 116.dp, y = 250.dp)
                .graphicsLayer { val s = 1f + 0.07f * beat; scaleX = s; scaleY = s }
                .shadow(8.dp, CircleShape),
        ) { Logo(84.dp, 63.dp) }
    }
}

/** Lane [i]'s line from its app tile down to the store, in pixels for density [u]. */
fun curve(i: Int, u: Float): Path {
    // Starts fall at x = 42, 100, 158, 216 and 274 for lanes 0 to 4. Lane 2 starts at x 158,
    // directly above the shared end point.
    val x0 = (42 + i * 58).toFloat()
    // The outer lanes bend at 190 instead of 200. Because the second control point is (158, mid),
    // every curve enters the end point vertically.
    val mid = when (i) {
        0, 4 -> 190f
        else -> 200f
    }
    val path = Path()
    path.moveTo(x0 * u, 118f * u) // tile bottom
    when (i) {
        // the center lane is straight; the others bow
        2 -> path.lineTo(158f * u, 250f * u)
        else -> path.cubicTo(x0 * u, 210f * u, 158f * u, mid * u, 158f * u, 250f * u)
    }
    return path
}

/** App glyphs, in a 24×24 box. */
val GLYPHS: List<Path> = listOf(
    "M4 5h16v11H9l-5 4z",
    "M3 6h18v12H3zM3 7l9 6 9-6",
    "M4 4h16v16H4zM8 9h8M8 13h8M8 17h5",
    "M6 3h9l4 4v14H6zM14 3v5h5",
    "M3 12a9 9 0 1 0 18 0a9 9 0 1 0 -18 0M3 12h18M12 3c3 3 3 15 0 18M12 3c-3 3-3 15 0 18",
).map { PathParser().parsePathString(it).toPath() }

/**
 * Indexed in step with GLYPHS, so appGlyph(i) needs i in 0..4.
 */
val GLYPH_COLORS: List<Color> = listOf(
    Color(0xFF2F8FDB),
    Color(0xFFD64535),
    Color(0xFF2F6FDB),
    Color(0xFFC98A10),
    Color(0xFF1B8A5A),
)

/** A paper plane outline, in a 24×24 box. */
val PLANE: Path = PathParser().parsePathString("M4 12l16-8-6 16-3-6z").toPath()

/** Parsed [BrandLogo] marks, keyed by their path string. */
val MARKS: MutableMap<String, Path> = LinkedHashMap()

/** App [i]'s glyph, scaled from its 24×24 box to the canvas width. */
fun DrawScope.appGlyph(i: Int) {
    // The stroke width of 2 is in glyph units and is scaled too: a 24 dp canvas at density 2 is 48
    // px wide, u is 2, and the stroke is 4 px.
    val u = size.width / 24f
    withTransform({ scale(u, u, pivot = Offset.Zero) }) {
        drawPath(GLYPHS[i], GLYPH_COLORS[i], style = Stroke(width = 2f, cap = StrokeCap.Round))
    }
}

// ─── shared parts ───────────────────────────────────────────────────────────

/** A 52-tall header row on [ground], with a 1-unit line beneath it. */
@Composable
fun AppBar(ground: Color, content: @Composable RowScope.() -> Unit) {
    Row(
        Modifier.size(STAGE_W.dp, 52.dp).background(ground).padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp),
        content = content,
    )
    // The divider is placed by offset rather than by layout order. It lands just below the bar
    // only when the caller stacks children from the top-left, as a Box does.
    Box(Modifier.offset(y = 52.dp).size(STAGE_W.dp, 1.dp).background(Color(0xFFDDE3DA)))
}

/** The white [mark] path on a circle of [color]. */
@Composable
fun BrandLogo(mark: String, color: Color, size: Dp = 30.dp) {
    Canvas(Modifier.size(size)) {
        // With no radius or center given, the circle fills the canvas: radius is half the shorter
        // side, centred.
        drawCircle(color)
        val k = this.size.width / 24f // marks are drawn in a 24-unit box
        val path = MARKS.getOrPut(mark) { PathParser().parsePathString(mark).toPath() }
        withTransform({ scale(k, k, pivot = Offset.Zero) }) { drawPath(path, Color.White) }
    }
}

/** The outlined paper plane in [color]. */
@Composable
fun PaperPlane(color: Color, size: Dp) {
    Canvas(Modifier.size(size)) {
        val k = this.size.width / 24f
        withTransform({ scale(k, k, pivot = Offset.Zero) }) {
            // As in appGlyph, the stroke width of 2 is in box units, so the outline gets thicker
            // with size.
            drawPath(PLANE, color, style = Stroke(width = 2f))
        }
    }
}

/** [text] with [marks] shown as highlighted fixes and wavy-underlined errors. */
@Composable
fun Marked(text: String, marks: List<Mark>, size: TextUnit, wrap: Boolean = false, modifier: Modifier = Modifier) {
    val c = LocalOromoColors.current
    // The layout from the last onTextLayout is kept here so drawBehind can find where the error
    // spans fall.
    val layout = remember { mutableStateOf<TextLayoutResult?>(null) }
    val inked = buildAnnotatedString {
        append(text)
        // A mark's fixed value becomes its background alpha, so 0 means no highlight. Spans that
        // end past the text are skipped instead of throwing.
        for (m in marks) if (m.fixed > 0f && m.end <= text.length)
            addStyle(SpanStyle(color = c.onAccentSoft, fontWeight = FontWeight.SemiBold, background = c.fixSoft.copy(alpha = m.fixed)), m.start, m.end)
    }
    val style = TextStyle(color = Ink, fontSize = size, lineHeight = size * 1.6f)
    // one line unless wrapping is asked for
    val maxLines = if (wrap) Int.MAX_VALUE else 1
    Text(
        inked, onTextLayout = { layout.value = it },
        style = style, softWrap = wrap, maxLines = maxLines,
        modifier = modifier.drawBehind {
            val l = layout.value ?: return@drawBehind
            // After text changes, a draw can still see the previous layout; its offsets would not
            // match the new string.
            if (l.layoutInput.text.text != text) return@drawBehind // layout is for an older text
            // The end offset is exclusive, so its line is found from end − 1. The start < end test
            // keeps an empty span from giving a line before its start.
            for (m in marks) if (m.wave && m.end <= text.length && m.start < m.end) {
                // One zigzag per line the span covers, so a wrapped error stays underlined.
                var line = l.getLineForOffset(m.start)
                val last = l.getLineForOffset(m.end - 1)
                while (line <= last) {
                    val x0 = if (line == l.getLineForOffset(m.start)) l.getHorizontalPosition(m.start, true) else l.getLineLeft(line)
                    val x1 = if (line == l.getLineForOffset(m.end - 1)) l.getHorizontalPosition(m.end, true) else l.getLineRight(line)
                    wave(x0, x1, l.getLineBaseline(line) + 3.dp.toPx(), c.error)
                    line++
                }
            }
        },
    )
}

/** A zigzag underline from [x0] to [x1] around [y]. */
private fun DrawScope.wave(x0: Float, x1: Float, y: Float, color: Color) {
    val period = 2.5f.dp.toPx()
    val amp = 1.5f.dp.toPx()
    val p = Path().apply { moveTo(x0, y) }
    var x = x0
    var up = true
    // Each step moves right by one period, alternating above and below y, and the last step is
    // clamped to x1. A 10 dp span makes four steps (up, down, up, down), and x1 ≤ x0 draws
    // nothing.
    while (x < x1) { x = minOf(x + period, x1); p.lineTo(x, y + if (up) -amp else amp); up = !up }
    drawPath(p, color, style = Stroke(width = 1.5f.dp.toPx()))
}
