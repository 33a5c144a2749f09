/*
 * Draws one chat scene inside a column: three fixed bubbles, then a sent bubble with a spelling
 * ring, a check badge that pops in beside it, and a timed reply. Every animation reads the clock
 * function `t` inside derived states or inside layer and draw lambdas, so a frame updates those
 * values without rebuilding the bubble list. The sent bubble's text layout goes through
 * `badLayout` from the bubble's layout callback to its draw pass, so the ring can only be drawn
 * after a layout has been recorded.
 */
package org.cyretia.android.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.dp
import org.cyretia.android.ui.theme.lightColors

@Composable
internal fun ColumnScope.TelegramSceneContent(
    look: ChatLook,
    t: () -> Float,
    spots: Spots,
    scene: SceneId,
    fixed: State<Boolean>,
    bad: Color,
) {
    Bubble("Akkam jirta?", false, look)
    Bubble("Nagaa, Hawi.", true, look)
    Bubble("Yoom Finfinnee dhufta?", false, look)

    // One remembered slot that keeps the same array across recompositions; writing into it from
    // `onLayout` does not trigger recomposition.
    val badLayout = remember { arrayOfNulls<TextLayoutResult>(1) }
    val ringAlpha by remember { derivedStateOf { eo(pr(t(), 3.15f, 3.6f)) } }

    Box(Modifier.align(Alignment.End), contentAlignment = Alignment.TopStart) {
        // The three time pairs, passed through `fly`, feed `flying`, which wraps the spot-tagged
        // column of the sent bubble.
        val offsetFlight = derived { fly(t(), 2.62f to 2.92f, 6.85f to 7.2f, 17.42f to 17.72f) }
        Column(flying(Modifier.spot(spots, Spot.TG_SENT, scene), offsetFlight)) {
            Bubble(
                text = if (fixed.value) {
                    TG_FIXED
                } else {
                    TG_TEXT
                },
                outgoing = true,
                look = look,
                onLayout = { badLayout[0] = it },
                textModifier = Modifier
                    .drawWithContent {
                        drawContent()
                        // Until a layout has been recorded, only the bubble itself is drawn.
                        val layout = badLayout[0] ?: return@drawWithContent
                        // Ring the misspelled word while the uncorrected text is shown.
                        if (
                            !fixed.value &&
                            layout.layoutInput.text.text == TG_TEXT
                        ) {
                            val alpha = ringAlpha
                            if (alpha <= 0f) return@drawWithContent
                            // Indices 9 and 13 match where "yeoo" sits in the misspelled string,
                            // right after the nine characters of "Sanbata, ".
                            val word = wordBox(layout, 9, 13)
                            // The word box is padded 9dp left and right and 7dp above and below,
                            // converted to pixels at the current density.
                            val rect = Rect(
                                left = word.left - 9.dp.toPx(),
                                top = word.top - 7.dp.toPx(),
                                right = word.right + 9.dp.toPx(),
                                bottom = word.bottom + 7.dp.toPx(),
                            )
                            scrawl(rect, alpha, bad)
                        }
                    },
            )
        }

        val popProgress by derived {
            val value = t()
            // -1 marks "not started" before 18; from 18 to 18.3 the value comes from `pr` passed
            // through `bo`.
            if (value >= 18f) bo(pr(value, 18f, 18.3f)) else -1f
        }
        Box(
            Modifier
                .align(Alignment.CenterStart)
                .offset(x = (-32).dp)
                .size(24.dp)
                .spot(spots, Spot.TG_BADGE, scene)
                .graphicsLayer {
                    // Before the pop, the badge is kept at scale 0.01 and alpha 0, so it stays
                    // invisible.
                    val s = if (popProgress >= 0f) popProgress else 0.01f
                    scaleX = s
                    scaleY = s
                    alpha = if (popProgress >= 0f) 1f else 0f
                }.background(lightColors.brand, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            LineIcon(CHECK, Color.White, 16.dp, 2.6f)
        }
    }

    val reply by derived {
        val value = t()
        // -1 until 19.4, then `pr` over 19.4 to 19.7.
        if (value >= 19.4f) pr(value, 19.4f, 19.7f) else -1f
    }
    Bubble(
        text = "Tole, nan si eega.",
        outgoing = false,
        look = look,
        modifier = Modifier.graphicsLayer {
            // Negative values are clamped, so at 0 the bubble sits 14dp lower at scale 0.96 and
            // reaches 0dp and 1.0 when `eo` gives 1; alpha uses the un-eased progress.
            val value = reply.coerceAtLeast(0f)
            translationY = ((1f - eo(value)) * 14f).dp.toPx()
            val scale = 0.96f + eo(value) * 0.04f
            scaleX = scale
            scaleY = scale
            alpha = if (reply >= 0f) value else 0f
        },
    )
}
