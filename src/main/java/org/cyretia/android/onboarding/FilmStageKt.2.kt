/*
 * Draws the closing lockup that covers the onboarding film once the film's clock passes a fixed
 * time. A full-screen raised panel appears first, then the logo, the title and the promise words,
 * each at its own offset from that time. Every piece reads one clamped copy of the clock, so they
 * stay in step with the film and stop changing once the window ends. The promise string is broken
 * into comma-ended lines and words so that each word can be staggered.
 */
package org.cyretia.android.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import org.cyretia.android.R
import org.cyretia.android.ui.theme.lightColors
import org.cyretia.android.ui.theme.figtree

// The lockup shown over the film: the logo, the brand name and the animated promise words.
@Composable
private fun Lockup(film: FilmState, spots: Spots) {
    // Colours always come from lightColors here, whatever the device theme.
    val c = lightColors
    // Film time at which the lockup timeline starts; every threshold below is an offset from it.
    val fadeIn = 64.8f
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
