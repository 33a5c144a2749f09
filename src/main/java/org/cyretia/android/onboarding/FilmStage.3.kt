/*
 * Draws the onboarding film's overlay above other content at zIndex 10. Each frame the Canvas
 * reads the shared time film.t and asks Film for the current beat and the rewind amount. It then
 * paints a dimming rect and, during a rewind, VHS scanlines and a rolling band.
 */
package org.cyretia.android.onboarding

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.zIndex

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
                    size = Size(390f, 768f),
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
                    size = Size(390f, bandH),
                    alpha = rw * 0.9f,
                )
            }
        }
    }
}
