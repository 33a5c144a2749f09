/*
 * Draws a fixed-size, clipped stage on which six scenes and a set of overlay layers are stacked,
 * all driven by the same film state. One remembered Spots object is shared by all of them: the
 * stage stores its own coordinates in it, scene elements record theirs through Modifier.spot, and
 * the overlays are handed the same object.
 */
package org.cyretia.android.onboarding

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import kotlin.math.abs
import kotlin.math.sin
import kotlin.math.sqrt
import org.cyretia.android.R
import org.cyretia.android.ui.theme.BrandMark
import org.cyretia.android.ui.theme.OromoColors
import org.cyretia.android.ui.theme.figtree
import org.cyretia.android.ui.theme.lightColors

private const val PLATE_ROOM = 358f

/**
 * Entries are in ascending order of their first value, and each third value lies between the first
 * two. The second value of the SMS_IGNORE entry equals the first value of the SMS_SEND entry.
 */
private val TAPS = listOf(
    FingerTap(0f, 3.3f, 2.6f, Spot.TG_SEND),
    FingerTap(14.4f, 15.7f, 15.0f, Spot.TG_FIX),
    FingerTap(16.8f, 18.1f, 17.4f, Spot.TG_SEND),
    FingerTap(21.6f, 22.9f, 22.2f, Spot.WA_FIX),
    FingerTap(34.6f, 35.88f, 35.2f, Spot.SMS_IGNORE),
    FingerTap(35.88f, 37.1f, 36.4f, Spot.SMS_SEND),
    FingerTap(38.6f, 39.9f, 39.2f, Spot.FB_COUNT),
    FingerTap(41.4f, 42.7f, 42.0f, Spot.FB_FIX),
    FingerTap(42.9f, 44.2f, 43.5f, Spot.FB_FIX),
    FingerTap(45.4f, 46.7f, 46.0f, Spot.FB_ADD),
    FingerTap(55.2f, 56.5f, 55.8f, Spot.GRP_PAUSE),
    FingerTap(59.0f, 60.3f, 59.6f, Spot.HOME_SWITCH),
)

// Records where this element sits on screen as the given spot of the given scene.
internal fun Modifier.spot(spots: Spots, spot: Spot, scene: SceneId?): Modifier =
    this.onGloballyPositioned { spots.put(spot, scene, it) }

@Composable
fun FilmStage(film: FilmState, plateScale: Float) {
    val density = LocalDensity.current.density
    // remember keeps one Spots across recompositions, so positions recorded earlier persist, while
    // density is reassigned on every composition and follows the current LocalDensity.
    val spots = remember { Spots() }
    spots.density = density
    Box(
        Modifier.size(390.dp, 768.dp)
            .clipToBounds().background(FilmInk.stage)
            .onGloballyPositioned { spots.stage = it },
        contentAlignment = Alignment.TopStart
    ) {
        // Every scene gets the shared spots so its elements can register their positions.
        SceneFrame(film, spots, SceneId.TG) { p -> TelegramScene(p, spots) }
        SceneFrame(film, spots, SceneId.WA) { p -> WhatsAppScene(p, spots) }
        SceneFrame(film, spots, SceneId.SMS) { p -> MessagesScene(p, spots) }
        SceneFrame(film, spots, SceneId.FB) { p -> FacebookScene(p, spots) }
        SceneFrame(film, spots, SceneId.GRP) { p -> GroupScene(p, spots) }
        SceneFrame(film, spots, SceneId.HOME) { p -> HomeScene(p, spots) }

        // A Box draws later children above earlier ones, so these layers paint over every scene,
        // with IrisLayer on top.
        Dims(film)
        Callouts(film, spots)
        Finger(film, spots)
        Plates(film, spots, plateScale)
        Lockup(film, spots)
        IrisLayer(film, spots)
    }
}

/*
 * Wraps one scene in a fixed 390×768 dp box. The box's position, scale, opacity, corner rounding
 * and stacking are derived from the shared film clock through the Film helpers. Those values are
 * read through derivedStateOf or inside layer and draw lambdas, which limits recomposition as
 * film.t advances. The box records its coordinates in spots.roots.
 */
// Lays out one scene in a box with its camera, rewind and saturation effects.
@Composable
private fun SceneFrame(
    film: FilmState,
    spots: Spots,
    id: SceneId,
    content: @Composable (() -> Float) -> Unit,
) {
    // Recomposes this frame only when the on-top flag flips, not on every change of film.t.
    val isOnTop by remember { derivedStateOf { Film.onTop(id, film.t) } }
    // Kept as a State object so the provider below reads the time when the scene calls it.
    val sceneT = remember { derivedStateOf { Film.sceneTime(id, film.t) } }
    val cam by remember { derivedStateOf { Film.cam(id, film.t, spots.geometry) } }
    val sceneTimeProvider = remember<() -> Float> { { sceneT.value } } // Provide current time to scene
    // Only the TG scene gets a rewind amount. Elsewhere it is 0, which turns off both the shake
    // and the desaturation.
    val rewindF by remember { derivedStateOf { if (id == SceneId.TG) Film.rewind(film.t) else 0f } }
    // Opacity at or below 0.002 counts as hidden, so the layer draws with alpha 0.
    val alive by remember { derivedStateOf { cam.alpha > 0.002f } }

    Box(
        modifier = Modifier
            .zIndex(if (isOnTop) 5f else 2f)
            .size(390.dp, 768.dp)
            .graphicsLayer {
                val c = cam
                // While rewinding, x jitters by up to 3 × rewindF dp. For example, rewindF 0.5
                // gives ±1.5 dp.
                translationX = (c.x + (if (rewindF > 0f) sin(film.t * 83f) * 3f * rewindF else 0f)).dp.toPx()
                translationY = c.y.dp.toPx()
                scaleX = c.s
                scaleY = c.s
                // Scaling about the top-left corner keeps c.x and c.y as the box's visible corner.
                transformOrigin = TransformOrigin(0f, 0f)
                alpha = if (alive) c.alpha.coerceIn(0f, 1f) else 0f
                clip = true
                if (c.radius > 0.2f) {
                    // The radius is divided by the scale because the layer scales the shape too.
                    // For example, r 24 at s 0.5 becomes 48 dp, which shows as 24 dp.
                    shape = RoundedCornerShape((c.radius / c.s).dp)
                    shadowElevation = (14f * cl(c.radius / 12f)).dp.toPx()
                } else {
                    shape = RectangleShape
                    shadowElevation = 0f
                }
            }
            .drawWithContent {
                val rw = rewindF
                if (rw <= 0f) {
                    drawContent()
                } else {
                    val paint = Paint()
                    val cm = ColorMatrix()
                    // Saturation drops linearly from 1 with no rewind to 0.15 at rw 1.
                    cm.setToSaturation(1f - rw * 0.85f)
                    paint.colorFilter = ColorFilter.colorMatrix(cm)
                    val canvas = drawContext.canvas
                    // Drawing into an offscreen layer makes the filter apply to the whole scene
                    // when it is restored.
                    canvas.saveLayer(Rect(Offset.Zero, size), paint)
                    drawContent()
                    canvas.restore()
                }
            }
            .graphicsLayer()
            .onGloballyPositioned { coords ->
                spots.roots[id.ordinal] = coords
            },
        contentAlignment = Alignment.TopStart,
    ) {
        content(sceneTimeProvider)
    }
}

/*
 * Draws the onboarding film's overlay above other content at zIndex 10. Each frame the Canvas
 * reads the shared time film.t and asks Film for the current beat and the rewind amount. It then
 * paints a dimming rect and, during a rewind, VHS scanlines and a rolling band.
 */
// Dims the stage while the current beat asks for it, and while rewinding draws repeating
// VHS scanlines plus a rolling band over a 390x768 frame scaled by the screen density.
@Composable
private fun Dims(film: FilmState) {
    // Built once: the tiled gradient repeats every 5 px, with the line colour over the first 2 px
    // and transparency over the other 3.
    val vhsGrad = remember {
        Brush.verticalGradient(
            0f to FilmInk.vhsLine,
            0.4f to FilmInk.vhsLine,
            0.4f to Color.Transparent,
            1f to Color.Transparent,
            endY = 5f,
            tileMode = TileMode.Repeated,
        )
    }
    val shimmerActive by remember {
        derivedStateOf { Film.beatAt(film.t)?.let { it.dim > 0f } == true || Film.rewind(film.t) > 0f }
    }
    Canvas(
        Modifier
            .zIndex(10f)
            .fillMaxSize()
            .graphicsLayer(),
    ) {
        // Returning before film.t is read means an inactive layer tracks only the derived flag, so
        // ticks of time alone don't redraw it.
        if (!shimmerActive) return@Canvas
        val t = film.t
        // b.dim is scaled by factors taken over the windows a to a+0.25 and b−0.25 to b.
        val dim = Film.beatAt(t)?.let { b ->
            if (b.dim <= 0f) 0f
            else {
                val fi = pr(t, b.a, b.a + 0.25f)
                val fo = 1f - pr(t, b.b - 0.25f, b.b)
                b.dim * fi * fo
            }
        } ?: 0f
        if (dim > 0f) drawRect(FilmInk.dim, alpha = dim)
        val rw = Film.rewind(t)
        if (rw > 0f) {
            scale(density, density, Offset.Zero) {
                drawRect(
                    brush = vhsGrad,
                    size = Size(Film.W, Film.H),
                    alpha = rw * 0.9f,
                )
                val ph = (t * 2.6f) % 1f
                // ph repeats 2.6 times per time unit, and 858 is 768 plus the 90 band height. So
                // ph 0 puts the band just above the frame at y −90, and ph 1 just below it at y
                // 768.
                val bandY = ph * 858f - 90f
                val bandH = 90f
                drawRect(
                    brush = Brush.verticalGradient(
                        listOf(Color.Transparent, FilmInk.vhsBand, Color.Transparent),
                        startY = bandY,
                        endY = bandY + bandH,
                    ),
                    topLeft = Offset(0f, bandY),
                    size = Size(Film.W, bandH),
                    alpha = rw * 0.9f,
                )
            }
        }
    }
}

/*
 * Draws the onboarding film's callout overlay. While a beat with a callout is on screen, a canvas
 * dims the stage except for holes around chosen spots, and draws a ring around a target spot that
 * is traced on and then pulses. A leader then joins that ring to the beat's plates. A derived
 * state decides when the overlay is shown, while the frame-by-frame drawing reads film time
 * directly. The helpers build a rounded-rect path that starts at its top middle, trim it to a
 * leading fraction, and choose the box that the leader aims at.
 */
@Composable
private fun Callouts(film: FilmState, spots: Spots) {
    val brand = lightColors.brand
    val white = lightColors.onBrand
    // Whether the current beat shows a callout; changes only at beat edges.
    val active by remember {
        derivedStateOf {
            val b = Film.beatAt(film.t)
            b?.callout != null && film.t >= b.ring && film.t < b.end + 0.3f
        }
    }
    Canvas(
        Modifier
            .zIndex(25f)
            .fillMaxSize()
            .graphicsLayer(),
    ) {
        // Returning before film.t is read means the hidden canvas doesn't follow time, and redraws
        // only when active flips.
        if (!active) return@Canvas
        // Film time is read in the draw scope, so the canvas redraws as it advances.
        val now = film.t
        val b = Film.beatAt(now) ?: return@Canvas
        val pick = b.callout ?: return@Canvas
        if (now < b.ring) return@Canvas
        val c = pick(now)
        // The fade window ends at b.end + 0.3, the same cutoff active uses, so the overlay has
        // faded out by the time it is hidden.
        val rev = 1 - pr(now, b.end, b.end + 0.3f)
        val dimA = pr(now, b.ring + 0.15f, b.ring + 0.5f) * rev
        val geo = spots.geometry
        // Scaling by density makes every length below, including the fixed 390 by 768 dim rect, a
        // dp value.
        withTransform({ scale(this@Canvas.density, this@Canvas.density, Offset.Zero) }) {
            if (dimA > 0) {
                // Dim the stage everywhere except the holes around the callout's spots.
                val holes = Path()
                for (id in c.holes) {
                    var r = spots.onStage(id, now, geo) ?: continue
                    val isRing = id == c.ring
                    // The ring's hole grows by pad + 2, so its edge falls under the 8-wide stroke
                    // centred at pad outside the spot.
                    r = r.inflate(if (isRing) c.pad + 2f else 5f)
                    // A round ring takes half its shorter side as corner radius, giving a pill or
                    // circle. Other holes cap the radius at 12, or at half the height if that is
                    // smaller.
                    val rr = if (isRing && c.round) minOf(r.width, r.height) / 2 else minOf(12f, r.height / 2)
                    holes.addRoundRect(RoundRect(r, CornerRadius(rr)))
                }
                // Difference clipping paints the dim everywhere outside the union of the holes.
                withTransform({ clipPath(holes, ClipOp.Difference) }) {
                    drawRect(FilmInk.spotDim, size = Size(Film.W, Film.H), alpha = dimA * 0.56f)
                }
            }
            val target = c.ring
            if (target != null && rev > 0) {
                spots.onStage(target, now, geo)?.let { r ->
                    val ringA = eo(pr(now, b.ring + 0.3f, b.ring + 0.8f)) * rev
                    // The pulse argument is positive only after b.ring + 0.8, and ring draws the
                    // pulse only while it is positive.
                    ring(r, ringA, c.pad, c.round, now - (b.ring + 0.8f), brand, white)
                    val near = spots.plateRects(b)
                    // The leader is drawn only when the beat has plates near the ring.
                    if (near.isNotEmpty()) {
                        val bx = plateBox(near, r)
                        val bxk = eo(pr(now, b.ring + 0.4f, b.ring + 0.95f)) * rev
                        leader(bx, r, bxk, c.pad, brand, white)
                    }
                }
            }
        }
    }
}

private fun roundRectPath(x: Float, y: Float, w: Float, h: Float, rr: Float): Path {
    // Clamping to half the width and height keeps the corner arcs from overlapping; for example w
    // 100, h 20 and rr 14 give r 10.
    val r = minOf(rr, minOf(w / 2, h / 2))
    return Path().apply {
        moveTo(x + w / 2, y)
        lineTo(x + w - r, y); arcTo(Rect(x + w - 2 * r, y, x + w, y + 2 * r), -90f, 90f, false)
        lineTo(x + w, y + h - r); arcTo(Rect(x + w - 2 * r, y + h - 2 * r, x + w, y + h), 0f, 90f, false)
        lineTo(x + r, y + h); arcTo(Rect(x, y + h - 2 * r, x + 2 * r, y + h), 90f, 90f, false)
        lineTo(x, y + r); arcTo(Rect(x, y, x + 2 * r, y + 2 * r), 180f, 90f, false)
        close()
    }
}

// A path's leading fraction, for the ring's draw-on easing.
private fun part(path: Path, k: Float): Path {
    // When k is 1 or more, the built path is returned uncut.
    if (k >= 1f) return path
    val meas = PathMeasure().apply { setPath(path, false) }
    // Because the path starts at its top middle, k 0.5 gives the half that runs clockwise from
    // there to the bottom middle.
    return Path().also { meas.getSegment(0f, meas.length * k, it, true) }
}

// Spotlight ring around r, drawn on by k, with a fading pulse once fully drawn.
private fun DrawScope.ring(
    r: Rect,
    k: Float,
    pad: Float,
    round: Boolean,
    pulse: Float,
    brand: Color,
    white: Color,
) {
    if (k <= 0 || r.width < 1) return
    val x = r.left - pad
    val y = r.top - pad
    val w = r.width + pad * 2
    val h = r.height + pad * 2
    val rr = if (round) minOf(w, h) / 2 else minOf(14f, h / 2)
    val path = part(roundRectPath(x, y, w, h, rr), k)
    // A wide white stroke under a thin brand stroke gives the ring a light outline on any
    // background.
    drawPath(path, white, style = Stroke(width = 8f, cap = StrokeCap.Round))
    drawPath(path, brand, style = Stroke(width = 3.5f, cap = StrokeCap.Round))
    if (pulse > 0 && k >= 1) {
        // The pulse repeats every 1.3 units. For example, pulse 1.95 gives ph 0.5, an offset of
        // pad + 9 and alpha 0.425.
        val ph = (pulse % 1.3f) / 1.3f
        val pa = 1 - ph
        val rp = pad + 2 + 14 * ph
        val pr = if (round) {
            minOf(r.width, r.height) / 2 + rp
        } else {
            // Square corners grow from 14 toward 28 as the pulse spreads, capped at half the pulse
            // box height.
            minOf(14f + 14f * ph, (r.height + rp * 2) / 2)
        }
        drawPath(
            roundRectPath(
                r.left - rp,
                r.top - rp,
                r.width + rp * 2,
                r.height + rp * 2,
                pr
            ),
            white,
            alpha = pa * 0.85f,
            style = Stroke(width = 2.5f),
        )
    }
}

// The plate a leader points to: the last one if the ring sits below all plates,
// the first if above, else the bounding box of all plates.
private fun plateBox(bs: List<Rect>, r: Rect): Rect {
    // minOf and maxOf throw on an empty list, so the caller checks isNotEmpty first.
    val ytop = bs.minOf { it.top }
    val ybot = bs.maxOf { it.bottom }
    if (r.center.y > ybot) return bs.last()
    if (r.center.y < ytop) return bs.first()
    return Rect(bs.minOf { it.left }, ytop, bs.maxOf { it.right }, ybot)
}

/*
 * Draws the animated overlays for the onboarding film, all driven by the shared clock film.t.
 * leader draws a curved line from the edge of one box to a target rectangle, revealed by progress
 * k. Finger picks the active tap or fixed window for the current time and positions and fades the
 * finger, which finger then draws. Plates keys a plate group to the current beat so that each beat
 * starts fresh.
 */
// Curved leader line from the nearest edge of bx toward r, revealed up to progress k.
private fun DrawScope.leader(bx: Rect, r: Rect, k: Float, pad: Float, brand: Color, white: Color) {
    // Nothing is drawn before the reveal starts or when the target has no usable width.
    if (k <= 0f || r.width < 1f) return
    val tx = r.center.x; val ty = r.center.y
    val sx: Float; val sy: Float; var nx = 0f; var ny = 0f
    // Edges are tested in order: below, above, right, then left; a target centre inside bx draws
    // nothing. The start point stays 26 in from the side corners or 18 in from the top and bottom
    // corners, and maxOf keeps the range valid when the box is narrower than that. nx and ny hold
    // the outward normal of the chosen edge.
    if (ty > bx.bottom) { sx = tx.coerceIn(bx.left + 26f, maxOf(bx.left + 26f, bx.right - 26f)); sy = bx.bottom; ny = 1f }
    else if (ty < bx.top) { sx = tx.coerceIn(bx.left + 26f, maxOf(bx.left + 26f, bx.right - 26f)); sy = bx.top; ny = -1f }
    else if (tx > bx.right) { sy = ty.coerceIn(bx.top + 18f, maxOf(bx.top + 18f, bx.bottom - 18f)); sx = bx.right; nx = 1f }
    else if (tx < bx.left) { sy = ty.coerceIn(bx.top + 18f, maxOf(bx.top + 18f, bx.bottom - 18f)); sx = bx.left; nx = -1f }
    else return
    val dx = sx - tx; val dy = sy - ty
    // The end point is moved back from the target centre toward the start until it sits just
    // outside the padded rectangle. For example, a 40×20 rectangle with pad 4 gives hw 29 and hh
    // 19; with dx 0 and dy 100, s is 19/100 = 0.19, so the line ends 19 below the centre.
    val hw = r.width / 2f + pad + 5f; val hh = r.height / 2f + pad + 5f
    val s = minOf(minOf(hw / maxOf(abs(dx), 0.001f), hh / maxOf(abs(dy), 0.001f)), 1f)
    val ex = tx + dx * s; val ey = ty + dy * s
    val d = sqrt((ex - sx) * (ex - sx) + (ey - sy) * (ey - sy))
    // Lines shorter than 6 are skipped, and this also keeps the division by d away from zero.
    if (d < 6f) return
    val ux = (sx - ex) / d; val uy = (sy - ey) / d
    val path = Path().apply {
        moveTo(sx, sy)
        // The first control point pushes out along the edge normal, so the curve leaves the box
        // square to its edge. The second control point lies back toward the start, so the line
        // arrives straight at its end.
        cubicTo(sx + nx * d * 0.5f, sy + ny * d * 0.5f,
            ex + ux * d * 0.3f, ey + uy * d * 0.3f, ex, ey)
    }
    val shown = part(path, k)
    // white under-stroke, then the line in brand
    drawPath(shown, white, style = Stroke(8f, cap = StrokeCap.Round))
    drawPath(shown, brand, style = Stroke(3.5f, cap = StrokeCap.Round))
    // The start dot appears once k passes 0.02.
    if (k > 0.02f) { drawCircle(white, 5f, Offset(sx, sy)); drawCircle(brand, 5f, Offset(sx, sy), style = Stroke(2.5f)) }
    val arr = pr(k, 0.92f, 1f)
    if (arr > 0f) { drawCircle(brand, 5.5f, Offset(ex, ey), alpha = arr); drawCircle(white, 5.5f, Offset(ex, ey), alpha = arr, style = Stroke(2.5f)) }
}

@Composable
private fun Finger(film: FilmState, spots: Spots) {
    // Holds each tap's target position, keyed by its at time, so that the finger stays still once
    // the press begins even if the spot moves.
    val lastPos = remember { HashMap<Float, Offset?>() }
    // Inside derivedStateOf, readers react only when this boolean changes, not on every tick. Each
    // tap's window opens 0.60 before its press, and the two disc windows are listed separately.
    val active by remember {
        derivedStateOf {
            val t = film.t
            TAPS.any { t >= it.at - 0.60f && t < it.until } ||
                (t >= 49.50f && t < 52.20f) ||
                (t >= 53.05f && t < 54.80f)
        }
    }
    Canvas(Modifier.zIndex(27f).fillMaxSize().graphicsLayer()) {
        if (!active) return@Canvas
        val t = film.t
        val geo = spots.geometry
        // Scaling by density lets every offset below be written in density-independent units.
        withTransform({ scale(this@Canvas.density, this@Canvas.density, Offset.Zero) }) {
            // The first tap whose from-until window contains t is chosen.
            val tap = TAPS.firstOrNull { t >= it.from && t < it.until }
            if (tap != null) {
                val rect = spots.onStage(tap.spot, t, geo)
                val live = rect?.center
                val at = tap.at
                // The live position is recorded until 0.05 after the press; after that the
                // recorded position is used, with the live one as a fallback.
                val target = if (t > at + 0.05f) lastPos[tap.at] ?: live else {
                    live?.let { lastPos[tap.at] = it }
                    live
                }
                target ?: return@withTransform
                val enter = eo(pr(t, at - 0.55f, at - 0.12f))
                val exit = pr(t, at + 0.40f, at + 0.65f)
                // The fade rises 1.6 times faster than the entry and drops as the exit advances.
                val fade = (if (enter > 0f) minOf(1f, pr(t, at - 0.55f, at - 0.12f) * 1.6f) else 0f) * (1f - exit)
                val press = t >= at && t < at + 0.22f
                val rip = pr(t, at, at + 0.45f)
                // The finger slides in from 46 right and 70 below the target as enter reaches 1.
                finger(p = Offset(
                    target.x + (1f - enter) * 46f,
                    target.y + (1f - enter) * 70f),
                    fade, press, rip)
            } else { // no tap running: the finger presses the group disc
                val disc = spots.onStage(Spot.GRP_DISC, t, geo)?.center ?: return@withTransform
                // The disc is pressed in two fixed windows, with the press held across the middle
                // of each and no ripple.
                if (t >= 49.50f && t < 52.20f) {
                    val enter = eo(pr(t, 49.50f, 49.95f))
                    val fade = minOf(1f, pr(t, 49.50f, 49.75f) * 1.6f) *
                        (1f - pr(t, 51.75f, 52.10f))
                    finger(
                        Offset(disc.x + (1f - enter) * 46f, disc.y + (1f - enter) * 70f),
                        fade, t > 50.00f && t < 51.70f, 0f)
                } else if (t >= 53.05f && t < 54.80f) {
                    val enter = eo(pr(t, 53.05f, 53.45f))
                    val fade = minOf(1f, pr(t, 53.05f, 53.25f) * 2f) *
                        (1f - pr(t, 54.50f, 54.75f))
                    finger(
                        Offset(disc.x + (1f - enter) * 46f, disc.y + (1f - enter) * 70f),
                        fade, t > 53.50f && t < 54.45f, 0f)
                }
            }
        }
    }
}

private fun DrawScope.finger(p: Offset, a: Float, press: Boolean, rip: Float) {
    if (a <= 0f) return
    // A pressed finger shrinks to a radius of 18.48.
    val r = 22f * (if (press) 0.84f else 1f)
    drawCircle(FilmInk.fingerShade, r + 3f, p + Offset(0f, 2f), alpha = a)
    drawCircle(FilmInk.fingerFill, r, p, alpha = a)
    drawCircle(Color(0xFFFFFFFF), r, p, alpha = a, style = Stroke(2.5f))
    if (rip > 0f && rip < 1f) {
        // The ripple radius grows from 14.4 to 46.8 while it fades, and it is drawn only while rip
        // is strictly between 0 and 1.
        val rr = (0.9f * rip + 0.4f) * 36f
        drawCircle(FilmInk.fingerGlow, rr + 1.5f, p, alpha = a * (1f - rip), style = Stroke(2f))
        drawCircle(Color(0xFFFFFFFF), rr, p, alpha = a * (1f - rip), style = Stroke(3f))
    }
}

// ───────────────────────────────────────────────────────────────────────────
// Callout plates for the current beat.
// ───────────────────────────────────────────────────────────────────────────

@Composable
private fun Plates(film: FilmState, spots: Spots, plateScale: Float) {
    // The beat is recomputed from the clock, and it changes only when a beat boundary is crossed.
    val b by remember { derivedStateOf { Film.beatAt(film.t) } }
    val beat = b ?: return
    // key(beat) discards the group's remembered state on each beat change, and a null beat draws
    // no plates.
    key(beat) { PlateGroup(film, spots, beat, plateScale) }
}

/*
 * Renders one beat's title plate: the big text resource is split into lines, each drawn in its own
 * coloured PlateBox, optionally followed by a smaller card. A font size is chosen by measuring
 * every line against the stage width. Each box's layout coordinates are written into the shared
 * spots.plates slots, tagged with spots.plateBeat, so other code can find where the plates landed.
 * The whole group is pinned either from a top offset or from the bottom of a 768-unit frame.
 */
@Composable
private fun PlateGroup(film: FilmState, spots: Spots, beat: Beat, plateScale: Float) {
    val c = lightColors
    val lines = stringResource(beat.plate.big).split("\n")
    val small = beat.plate.small?.let { stringResource(it) }
    val measurer = rememberTextMeasurer()
    // Step the plate font size down by 2 until every line fits, but never below 24.
    val size = remember(lines) {
        var s = beat.size
        while (s > 24f && !plateGroupFits(lines, measurer, c, s, spots, beat)) s -= 2f
        s
    }
    // Reset the recorded plate positions for this beat.
    spots.plateBeat = beat
    // Slots not refilled by this beat's onGloballyPositioned callbacks stay null.
    spots.plates.fill(null)
    val group: @Composable () -> Unit = {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
            lines.forEachIndexed { i, line ->
                val ground = beat.grounds.getOrNull(i) ?: beat.grounds.last()
                val (bg, fg) = when (ground) {
                    Ground.GREEN -> c.brand to c.onBrand
                    Ground.WHITE -> c.surfaceRaised to c.ink
                    Ground.RED -> FilmInk.plateRed to c.onBrand
                    Ground.BLACK -> FilmInk.plateBlack to c.onBrand
                }
                PlateBox(
                    film, beat.a + 0.08f + i * 0.1f, beat.b - 0.3f + i * 0.03f,
                    beat.shake, bg, RoundedCornerShape(14.dp), Modifier.onGloballyPositioned { spots.plates[i] = it }
                ) {
                    plateLine(size, beat, fg, line, c)
                }
            }
            // The card records into slot lines.size, so plates needs at least one more slot than
            // there are lines.
            small?.let {
                // The small card comes in after the last line plate.
                PlateBox(
                    film, beat.a + 0.08f + lines.size * 0.1f + 0.14f, beat.b - 0.3f + lines.size * 0.03f,
                    false, c.surfaceRaised, RoundedCornerShape(10.dp),
                    Modifier
                        .padding(top = 2.dp)
                        .widthIn(max = 358.dp)
                        .onGloballyPositioned { spots.plates[lines.size] = it }
                ) {
                    plateSmall(plateScale, c, it)
                }
            }
        }
    }
    // zIndex 30 keeps the plates drawn above lower-indexed siblings.
    Box(Modifier.zIndex(30f).fillMaxSize(), contentAlignment = Alignment.TopStart) {
        val top = beat.top
        if (top != null) {
            // A top offset wins over any bottom setting.
            Box(Modifier.offset(16.dp, top.dp), contentAlignment = Alignment.TopStart) { group() }
        } else {
            // A missing bottom means zero bottom padding; bottom 700 gives 68.dp.
            val bottom = beat.bottom ?: Film.H
            Box(
                Modifier
                    .align(Alignment.BottomStart)
                    .padding(start = 16.dp, bottom = (Film.H - bottom).dp),
                contentAlignment = Alignment.TopStart
            ) { group() }
        }
    }
}

/*
 * Builds the styled text used on onboarding plates and checks whether a group of lines fits the
 * width limit. styled colors the starred segments, plateStyle derives the type metrics from one
 * size, and plateGroupFits measures each line with both and converts pixels to dp through
 * spots.density.
 */
/** True when every line, measured in dp at the current size, plus room for the REWIND
 *  icon (on REWIND plates only) and a size-based margin, fits within 358 dp. */
private fun plateGroupFits(
    g: List<String>, measurer: TextMeasurer, c: OromoColors,
    size: Float, spots: Spots, beat: Beat,
): Boolean = g.all { ln ->
    measurer.measure(styled(ln, c.brand), plateStyle(size)).size.width / spots.density + (if (beat.plate == Plate.REWIND) size * 1.06f else 0f) + size * .6f <= PLATE_ROOM
}

/**
 * Letter spacing and line height scale with size: at 40 sp, spacing is -1.2 sp and line height
 * 43.2 sp.
 */
internal fun plateStyle(size: Float) = TextStyle(
    fontSize = size.sp, fontWeight = FontWeight.Bold, fontFamily = figtree,
    letterSpacing = (-0.030f * size).sp,
    lineHeight = (size * 1.08f).sp,
)

/** "*word*" → word drawn in the given green. */
private fun styled(line: String, g: Color): AnnotatedString = buildAnnotatedString {
    // Odd-indexed pieces are the starred ones: "a *b* c" splits into "a ", "b", " c", so only "b"
    // is colored, and an unpaired star colors everything after it.
    line.split("*").forEachIndexed { i, part ->
        if (i % 2 == 1) withStyle(SpanStyle(color = g)) { append(part) } else append(part)
    }
}

/** One plate line: on REWIND plates the rewind mark first, then the line with its starred words in green. */
@Composable
private fun plateLine(size: Float, beat: Beat, fg: Color, line: String, c: OromoColors) {
    // The padding (0.3 of the size each side) and the mark with its gap (0.86 + 0.2 of the size)
    // are the room plateGroupFits adds to the measured line.
    Row(
        Modifier.padding(horizontal = (size * 0.3f).dp, vertical = (size * 0.1f).dp),
        horizontalArrangement = Arrangement.spacedBy((size * 0.2f).dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (beat.plate == Plate.REWIND) RewindMark(fg, size)
        Text(styled(line, c.brand), style = plateStyle(size), color = fg, softWrap = false)
    }
}

/**
 * A plate's second line, in the small card. The text grows as the stage is scaled down, by up to
 * a third at plateScale 0.75, so it stays readable on small screens.
 */
@Composable
private fun plateSmall(plateScale: Float, c: OromoColors, text: String) {
    val k = 1f / plateScale.coerceIn(0.75f, 1f)
    Text(
        text,
        Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
        color = c.ink,
        fontSize = (15f * k).sp,
        lineHeight = (21f * k).sp,
        fontWeight = FontWeight.Medium,
        fontFamily = figtree,
    )
}

/*
 * Animates a shadowed plate from the shared film clock. Two derived states turn film.t into an
 * entry and exit pair and a rocking angle. The graphics layer reads these for shift, visibility
 * and rotation, and the draw step reads them to clip. The inner content gets an extra slide of its
 * own.
 */
/**
 * Length of the film.t span used for the wipe-in, starting at wipeStart.
 */
private const val PLATE_WIPE_IN = 0.28f
private const val PLATE_SLIDE_OUT = 0.2f
/**
 * Start and end offsets in dp. For example, ki=0 and ko=0 give -28dp, ki=1 and ko=0 give 0, and
 * ki=1 and ko=1 give 80dp.
 */
private const val PLATE_START_DP = -28f
private const val PLATE_END_DP = 80f
private const val PLATE_ROCK_DEGREES = 4f
private const val PLATE_ROCK_FREQ = 28f
private const val PLATE_ROCK_END = 0.8f

/**
 * A shadowed plate that wipes in from [wipeStart] and slides out from [slideStart] as the film
 * plays, optionally rocking once the wipe-in is done. The content is clipped to the wiped part.
 */
@Composable
private fun PlateBox(
    film: FilmState, wipeStart: Float, slideStart: Float, shake: Boolean,
    ground: Color, shape: RoundedCornerShape, modifier: Modifier, content: @Composable () -> Unit,
) {
    val wipe = remember {
        derivedStateOf {
            eo(pr(film.t, wipeStart, wipeStart + PLATE_WIPE_IN)) to
                eio(pr(film.t, slideStart, slideStart + PLATE_SLIDE_OUT))
        }
    }
    val rock = remember {
        derivedStateOf {
            val sp = if (shake) pr(film.t, wipeStart + PLATE_WIPE_IN, wipeStart + PLATE_ROCK_END) else 0f
            // The rock decays to zero at sp=1. For example, sp=0.5 gives sin(14)·4·0.5, about 1.98
            // degrees.
            if (sp > 0f && sp < 1f) sin(PLATE_ROCK_FREQ * sp) * PLATE_ROCK_DEGREES * (1f - sp) else 0f
        }
    }
    Box(
        modifier
            .graphicsLayer {
                val ki = wipe.value.first; val ko = wipe.value.second
                translationX = (PLATE_START_DP * (1f - ki) + PLATE_END_DP * ko).dp.toPx()
                // The plate stays hidden until the wipe begins and again once the exit is
                // complete.
                alpha = if (ki > 0f && ko < 1f) 1f else 0f
                rotationZ = rock.value
            }
            .drawWithContent {
                val ki = wipe.value.first; val ko = wipe.value.second
                // Fully in and not yet leaving, so no clip is needed.
                if (ki >= 1f && ko <= 0f) {
                    drawContent()
                } else {
                    // With a width of 200px, ki=0.5 and ko=0 clip to 0..100px, so the visible band
                    // grows from the left and shrinks from the left.
                    val l = size.width * ko; val rr = size.width * ki
                    // The 40px margins mean only the horizontal edges are cut.
                    val tt = -40f; val bb = size.height + 40f
                    clipRect(l, tt, rr, bb) { this@drawWithContent.drawContent() }
                }
            }
            .shadow(10.dp, shape, clip = false)
            .background(ground, shape),
    ) { Box(Modifier.graphicsLayer { translationX = ((1f - wipe.value.first) * -36f).dp.toPx() }) { content() } }
}

/*
 * Draws two onboarding visuals in Compose: an app icon scaled from one size value, and a
 * brand-blue rounded square drawn over the logo spot while the film time is between 64.8 and about
 * 66.2. The iris layer reads the time from FilmState and finds the logo centre through Spots.
 * Film.iris then supplies the square's centre, size, corner fraction and alpha, or nothing.
 */
@Composable
private fun AppIcon(size: Float) {
    val c = lightColors
    // Rounded brand plate with the mark centred; corner radius and mark scale with size.
    Box(
        Modifier
            .size(size.dp)
            .background(c.brand, RoundedCornerShape((10.5f * size / 48f).dp)),
        contentAlignment = Alignment.Center,
    ) {
        Image(
            imageVector = BrandMark.of(c.onBrand, c.brandGold),
            contentDescription = null,
            modifier = Modifier.size((0.72f * size).dp),
        )
    }
}

// Brand-coloured iris drawn over the logo spot for a short stretch of the film.
@Composable
private fun IrisLayer(film: FilmState, spots: Spots) {
    val blue = lightColors.brand
    // The flag changes only when t crosses a window edge.
    val irisFadeActive by remember {
        derivedStateOf { film.t >= Film.CLOSE_START && film.t < 66.200005f }
    }
    Canvas(
        Modifier
            .zIndex(40f)
            .fillMaxSize()
            .graphicsLayer(),
    ) {
        if (!irisFadeActive) return@Canvas
        val t = film.t
        if (t < Film.CLOSE_START || t >= 66.200005f) return@Canvas
        val target =
            spots.onStage(Spot.LOGO, t, spots.geometry)?.center ?: Offset(195f, 224f)
        val iris = Film.iris(t, target, spots.geometry) ?: return@Canvas
        // Iris values are in dp; scaling by density about the origin turns them into pixels, e.g.
        // x 195 becomes 585 px at density 3.
        withTransform({ scale(this@Canvas.density, this@Canvas.density, pivot = Offset.Zero) }) {
            // Half the side moves topLeft so the square is centred on iris.center; corner is a
            // fraction of the side.
            val r = iris.size / 2f
            drawRoundRect(
                color = blue, topLeft = iris.center - Offset(r, r),
                size = Size(iris.size, iris.size),
                cornerRadius = CornerRadius(iris.size * iris.corner, iris.size * iris.corner),
                alpha = iris.alpha,
            )
        }
    }
}

/*
 * Draws a two-triangle icon with a Compose Canvas, sized from one base value so a single number
 * scales the whole mark.
 */
// Draws the rewind mark icon: two left-pointing triangles on a 34x22 grid.
@Composable
private fun RewindMark(color: Color, baseSize: Float) {
    // The canvas is 0.86 by 0.60 of baseSize in dp, so a baseSize of 50 gives a 43 by 30 dp icon.
    Canvas(modifier = Modifier.size(width = (baseSize * 0.86f).dp, height = (baseSize * 0.60f).dp)) {
        // Grid units map to pixels separately on each axis, so the triangles stretch to fill
        // whatever size the canvas gets.
        val sx = size.width / 34f
        val sy = size.height / 22f
        val left = Path().apply {
            moveTo(16f * sx, 2f * sy)
            lineTo(16f * sx, 20f * sy)
            lineTo(3f * sx, 11f * sy)
            close()
        }

        // The right triangle's tip sits at x 18, two grid units past the left triangle's flat edge
        // at 16, which leaves a gap between them.
        val right = Path().apply {
            moveTo(31f * sx, 2f * sy)
            lineTo(31f * sx, 20f * sy)
            lineTo(18f * sx, 11f * sy)
            close()
        }
        drawPath(left, color = color)
        drawPath(right, color = color)
    }
}

/*
 * Draws the closing lockup that covers the onboarding film once the film's clock passes a fixed
 * time. A full-screen raised panel appears first, then the logo, the title and the promise words,
 * each at its own offset from that time. Every piece reads one clamped copy of the clock, so they
 * stay in step with the film and stop changing once the window ends. The promise string is broken
 * into comma-ended lines and words so that each word can be staggered.
 */
// The lockup shown over the film: the logo, the brand name and the animated promise words.
@Composable
private fun Lockup(film: FilmState, spots: Spots) {
    // Colours always come from lightColors here, whatever the device theme.
    val c = lightColors
    // Film time at which the lockup timeline starts; every threshold below is an offset from it.
    val fadeIn = Film.CLOSE_START
    val appear = remember {
        // The value is clamped to 64.8..67.8, so it holds at 64.8 earlier, when everything is
        // hidden. After 67.8 it stops changing, so the graphicsLayer blocks that read it are no
        // longer redrawn.
        derivedStateOf { film.t.coerceIn(fadeIn, fadeIn + 3.0f) }
    }

    val promise = stringResource(R.string.film_promise)
    // Split into lines after each comma, then each line into words.
    val words = remember(promise) { promise.split(Regex("(?<=,)\\s+")).map { it.split(" ") } }

    Box(
        modifier = Modifier.zIndex(36f).fillMaxSize().graphicsLayer {
            // The panel switches on at once at 65.25 rather than fading, and zIndex 36 draws it
            // above its siblings.
            alpha = if (appear.value >= fadeIn + 0.45f) 1f else 0f
        }.background(c.surfaceRaised),
    ) {
        Column(
            modifier = Modifier.padding(start = 24.dp, top = 176.dp, end = 24.dp).fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                modifier = Modifier.size(96.dp).spot(spots, Spot.LOGO, null).graphicsLayer {
                    // The logo appears abruptly at 65.9, after the panel is already covering the
                    // film.
                    alpha = if (appear.value >= fadeIn + 1.10f) 1f else 0f
                },
            ) {
                AppIcon(96f)
            }

            Text(
                text = "Oromo Spell",
                modifier = Modifier.padding(top = 18.dp).graphicsLayer {
                    val p = appear.value
                    // The title rises by up to 30 dp over 66.1..66.45. Its alpha window already
                    // ends at 66.22, so it is fully opaque before it settles.
                    translationY = ((1f - bo(pr(p, fadeIn + 1.30f, fadeIn + 1.65f))) * 30f).dp.toPx()
                    alpha = pr(p, fadeIn + 1.30f, fadeIn + 1.42f)
                },
                color = c.ink,
                fontSize = 30.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = figtree,
                letterSpacing = (-0.6).sp,
                lineHeight = 36.sp,
            )

            Column(
                modifier = Modifier.padding(top = 22.dp).widthIn(max = 330.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The index counts words across all lines, so the stagger carries on from one line
                // to the next. It restarts at zero on every recomposition, so each word keeps the
                // same start time.
                var index = 0
                words.forEach { line ->
                    FlowRow(horizontalArrangement = Arrangement.Center) {
                        // Word k, counting from zero, starts at 66.3 + 0.15k. For example, the
                        // third word begins at 66.6. The trailing space added to each word keeps
                        // the words apart inside the FlowRow.
                        line.forEach { word ->
                            val at = fadeIn + 1.50f + index * 0.15f
                            index++
                            Text(
                                text = "$word ",
                                modifier = Modifier.graphicsLayer {
                                    val p = appear.value
                                    // Each word falls in from 36 dp below over 0.34 time units and
                                    // fades in over the first 0.10 of them.
                                    translationY = ((1f - bo(pr(p, at, at + 0.34f))) * 36f).dp.toPx()
                                    alpha = pr(p, at, at + 0.10f)
                                },
                                color = c.brand,
                                fontSize = 42.sp,
                                fontWeight = FontWeight.Bold,
                                fontFamily = figtree,
                                letterSpacing = (-1.05).sp,
                                lineHeight = 48.sp,
                            )
                        }
                    }
                }
            }
        }
    }
}
