/*
 * Draws the animated overlays for the onboarding film, all driven by the shared clock film.t.
 * leader draws a curved line from the edge of one box to a target rectangle, revealed by progress
 * k. Finger picks the active tap or fixed window for the current time and positions and fades the
 * finger, which finger then draws. Plates keys a plate group to the current beat so that each beat
 * starts fresh.
 */
package org.cyretia.android.onboarding

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.zIndex
import kotlin.math.abs
import kotlin.math.sqrt

// Curved leader line from the nearest edge of bx toward r, revealed up to progress k.
private fun leader(drawScope: DrawScope, bx: Rect, r: Rect, k: Float, pad: Float, brand: Color, white: Color) {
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
    drawScope.drawPath(shown, white, style = Stroke(8f, cap = StrokeCap.Round))
    drawScope.drawPath(shown, brand, style = Stroke(3.5f, cap = StrokeCap.Round))
    // The start dot appears once k passes 0.02.
    if (k > 0.02f) { drawScope.drawCircle(white, 5f, Offset(sx, sy)); drawScope.drawCircle(brand, 5f, Offset(sx, sy), style = Stroke(2.5f)) }
    val arr = pr(k, 0.92f, 1f)
    if (arr > 0f) { drawScope.drawCircle(brand, 5.5f, Offset(ex, ey), alpha = arr); drawScope.drawCircle(white, 5.5f, Offset(ex, ey), alpha = arr, style = Stroke(2.5f)) }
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
        withTransform({ scale(density, density, Offset.Zero) }) {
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
                finger(drawScope = this, p = Offset(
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
                    finger(this,
                        Offset(disc.x + (1f - enter) * 46f, disc.y + (1f - enter) * 70f),
                        fade, t > 50.00f && t < 51.70f, 0f)
                } else if (t >= 53.05f && t < 54.80f) {
                    val enter = eo(pr(t, 53.05f, 53.45f))
                    val fade = minOf(1f, pr(t, 53.05f, 53.25f) * 2f) *
                        (1f - pr(t, 54.50f, 54.75f))
                    finger(this,
                        Offset(disc.x + (1f - enter) * 46f, disc.y + (1f - enter) * 70f),
                        fade, t > 53.50f && t < 54.45f, 0f)
                }
            }
        }
    }
}

private fun finger(drawScope: DrawScope, p: Offset, a: Float, press: Boolean, rip: Float) {
    if (a <= 0f) return
    // A pressed finger shrinks to a radius of 18.48.
    val r = 22f * (if (press) 0.84f else 1f)
    drawScope.drawCircle(FilmInk.fingerShade, r + 3f, p + Offset(0f, 2f), alpha = a)
    drawScope.drawCircle(FilmInk.fingerFill, r, p, alpha = a)
    drawScope.drawCircle(Color(0xFFFFFFFF), r, p, alpha = a, style = Stroke(2.5f))
    if (rip > 0f && rip < 1f) {
        // The ripple radius grows from 14.4 to 46.8 while it fades, and it is drawn only while rip
        // is strictly between 0 and 1.
        val rr = (0.9f * rip + 0.4f) * 36f
        drawScope.drawCircle(FilmInk.fingerGlow, rr + 1.5f, p, alpha = a * (1f - rip), style = Stroke(2f))
        drawScope.drawCircle(Color(0xFFFFFFFF), rr, p, alpha = a * (1f - rip), style = Stroke(3f))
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
