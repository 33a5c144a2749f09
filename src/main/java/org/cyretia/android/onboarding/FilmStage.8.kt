/*
 * Animates a shadowed plate from the shared film clock. Two derived states turn film.t into an
 * entry and exit pair and a rocking angle. The graphics layer reads these for shift, visibility
 * and rotation, and the draw step reads them to clip. The inner content gets an extra slide of its
 * own.
 */
package org.cyretia.android.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import kotlin.math.sin

/**
 * Length of the film.t span used for the wipe-in, starting at wipeStart.
 */
private const val FilmilmDz = 0.28f
private const val FilmilmPush = 0.2f
/**
 * Start and end offsets in dp. For example, ki=0 and ko=0 give -28dp, ki=1 and ko=0 give 0, and
 * ki=1 and ko=1 give 80dp.
 */
private const val FilmilmS1 = -28f
private const val FilmilmS2 = 80f
private const val FilmilmWobAmp = 4f
private const val FilmilmWobFreq = 28f
private const val FilmilmWobDur = 0.8f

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
            eo(pr(film.t, wipeStart, wipeStart + FilmilmDz)) to
                eio(pr(film.t, slideStart, slideStart + FilmilmPush))
        }
    }
    val rock = remember {
        derivedStateOf {
            val sp = if (shake) pr(film.t, wipeStart + FilmilmDz, wipeStart + FilmilmWobDur) else 0f
            // The rock decays to zero at sp=1. For example, sp=0.5 gives sin(14)·4·0.5, about 1.98
            // degrees.
            if (sp > 0f && sp < 1f) sin(FilmilmWobFreq * sp) * FilmilmWobAmp * (1f - sp) else 0f
        }
    }
    Box(
        modifier
            .graphicsLayer {
                val ki = wipe.value.first; val ko = wipe.value.second
                translationX = (FilmilmS1 * (1f - ki) + FilmilmS2 * ko).dp.toPx()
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
                    clipRect(l, tt, rr, bb) { drawContent() }
                }
            }
            .shadow(10.dp, shape, clip = false)
            .background(ground, shape),
    ) { Box(Modifier.graphicsLayer { translationX = ((1f - wipe.value.first) * -36f).dp.toPx() }) { content() } }
}
