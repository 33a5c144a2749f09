/*
 * Draws the onboarding film's callout overlay. While a beat with a callout is on screen, a canvas
 * dims the stage except for holes around chosen spots, and draws a ring around a target spot that
 * is traced on and then pulses. A leader then joins that ring to the beat's plates. A derived
 * state decides when the overlay is shown, while the frame-by-frame drawing reads film time
 * directly. The helpers build a rounded-rect path that starts at its top middle, trim it to a
 * leading fraction, and choose the box that the leader aims at.
 */
package org.cyretia.android.onboarding

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.zIndex
import org.cyretia.android.ui.theme.lightColors

@Composable
private fun Callouts(film: FilmState, sp: Spots) {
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
        val geo = sp.geometry
        // Scaling by density makes every length below, including the fixed 390 by 768 dim rect, a
        // dp value.
        withTransform({ scale(density, density, Offset.Zero) }) {
            if (dimA > 0) {
                // Dim the stage everywhere except the holes around the callout's spots.
                val spots = Path()
                for (id in c.holes) {
                    var r = sp.onStage(id, now, geo) ?: continue
                    val isRing = id == c.ring
                    // The ring's hole grows by pad + 2, so its edge falls under the 8-wide stroke
                    // centred at pad outside the spot.
                    r = r.inflate(if (isRing) c.pad + 2f else 5f)
                    // A round ring takes half its shorter side as corner radius, giving a pill or
                    // circle. Other holes cap the radius at 12, or at half the height if that is
                    // smaller.
                    val rr = if (isRing && c.round) minOf(r.width, r.height) / 2 else minOf(12f, r.height / 2)
                    spots.addRoundRect(RoundRect(r, CornerRadius(rr)))
                }
                // Difference clipping paints the dim everywhere outside the union of the holes.
                withTransform({ clipPath(spots, ClipOp.Difference) }) {
                    drawRect(FilmInk.spotDim, size = Size(390f, 768f), alpha = dimA * 0.56f)
                }
            }
            val target = c.ring
            if (target != null && rev > 0) {
                sp.onStage(target, now, geo)?.let { r ->
                    val ringA = eo(pr(now, b.ring + 0.3f, b.ring + 0.8f)) * rev
                    // The pulse argument is positive only after b.ring + 0.8, and ring draws the
                    // pulse only while it is positive.
                    ring(r, ringA, c.pad, c.round, now - (b.ring + 0.8f), brand, white)
                    val near = sp.plateRects(b)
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
