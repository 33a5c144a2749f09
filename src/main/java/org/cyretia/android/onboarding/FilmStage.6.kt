/*
 * Renders one beat's title plate: the big text resource is split into lines, each drawn in its own
 * coloured PlateBox, optionally followed by a smaller card. A font size is chosen by measuring
 * every line against the stage width. Each box's layout coordinates are written into the shared
 * spots.plates slots, tagged with spots.plateBeat, so other code can find where the plates landed.
 * The whole group is pinned either from a top offset or from the bottom of a 768-unit frame.
 */
package org.cyretia.android.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.zIndex
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.cyretia.android.ui.theme.lightColors

@Composable
private fun PlateGroup(film: FilmState, spots: Spots, beat: Beat, plateScale: Float) {
    val c = lightColors
    val lines = stringResource(beat.plate.big).split("\n")
    val small = beat.plate.small?.let { stringResource(it) }
    val measurer = rememberTextMeasurer()
    // Step the plate font size down by 2 until every line fits, but never below 24.
    val size = remember(lines) {
        var s = beat.size
        fun fits(): Boolean {
            val style = TextStyle(
                fontFamily = FontFamily.Serif, fontWeight = FontWeight.Bold, fontSize = s.sp,
                lineHeight = (s * 1.18f).sp, color = c.ink
            )
            return lines.all { line ->
                measurer.measure(line, style, softWrap = false).size.width <= spots.stageWidth
            }
        }
        while (s > 24f && !fits()) s -= 2f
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
            val bottom = beat.bottom ?: 768f
            Box(
                Modifier
                    .align(Alignment.BottomStart)
                    .padding(start = 16.dp, bottom = (768f - bottom).dp),
                contentAlignment = Alignment.TopStart
            ) { group() }
        }
    }
}
