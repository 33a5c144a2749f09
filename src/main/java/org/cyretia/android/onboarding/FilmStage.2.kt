/*
 * Wraps one scene in a fixed 390×768 dp box. The box's position, scale, opacity, corner rounding
 * and stacking are derived from the shared film clock through the Film helpers. Those values are
 * read through derivedStateOf or inside layer and draw lambdas, which limits recomposition as
 * film.t advances. The box records its coordinates in spots.roots.
 */
package org.cyretia.android.onboarding

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import kotlin.math.sin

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
    val alive by remember { derivedStateOf { cam.o > 0.002f } }

    Box(
        modifier = Modifier
            .zIndex(if (isOnTop) 5f else 2f)
            .size(390.dp, 768.dp)
            .graphicsLayer {
                val c = cam
                // While rewinding, x jitters by up to 3 × rewindF dp. For example, rewindF 0.5
                // gives ±1.5 dp.
                this.translationX = (c.x + (if (rewindF > 0f) sin(film.t * 83f) * 3f * rewindF else 0f)).dp.toPx()
                this.translationY = c.y.dp.toPx()
                scaleX = c.s
                scaleY = c.s
                // Scaling about the top-left corner keeps c.x and c.y as the box's visible corner.
                this.transformOrigin = TransformOrigin(0f, 0f)
                alpha = if (alive) c.o.coerceIn(0f, 1f) else 0f
                clip = true
                if (c.r > 0.2f) {
                    // The radius is divided by the scale because the layer scales the shape too.
                    // For example, r 24 at s 0.5 becomes 48 dp, which shows as 24 dp.
                    shape = RoundedCornerShape((c.r / c.s).dp)
                    shadowElevation = (14f * cl(c.r / 12f)).dp.toPx()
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
                    val adc = drawContext.canvas
                    // Drawing into an offscreen layer makes the filter apply to the whole scene
                    // when it is restored.
                    adc.saveLayer(Rect(Offset.Zero, size), paint)
                    drawContent()
                    adc.restore()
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
