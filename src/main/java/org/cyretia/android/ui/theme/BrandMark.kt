/*
 * Builds the brand mark as a 24-dp vector icon from three path strings, shifted into a 67×67
 * viewport. The ring is stroked in one colour, and the tick and leaf use the accent colour. Each
 * distinct colour pair is built once on its first call to of and then returned from the cache.
 */
package org.cyretia.android.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.graphics.vector.group
import androidx.compose.ui.unit.dp

/**
 * The brand mark as an ImageVector: a stroked ring, a round-capped tick
 * and a filled leaf, drawn in a 67×67 viewport. The ring and accent tones
 * come in as parameters, and the built ImageVector is cached per pair
 * rather than rebuilt on every call.
 */
object BrandMark {

    /**
     * The two half-circle arcs go from (29,58) to (71,58) and back, which closes a full circle of
     * radius 21 centred on (50,58).
     */
    @Suppress("SpellCheckingInspection")
    private const val RING =
        "M29,58a21,21 0,1 0,42 0a21,21 0,1 0,-42 0"

    /**
     * The tick goes from (38,59) down to (46,67), then up to (62,49), because the second relative
     * pair continues the line.
     */
    @Suppress("SpellCheckingInspection")
    private const val TICK = "M38,59l8,8 16,-18"

    /** The leaf path, in the mark's 67×67 viewport. */
    private const val HUDHAA =
        "M77,24c5.5,0 9,4 8,9.5 -1,5 -5,9 -11,11.5 3,-3 4.5,-5.5 4.5,-7.5" +
            " -4.5,0 -7,-3 -7,-6.5 0,-4 2.5,-7 5.5,-7z"

    /**
     * Entries are never removed, so the cache grows by one for each new colour pair.
     */
    private val cache = HashMap<Pair<Color, Color>, ImageVector>()

    /** The 24-dp brand mark for the given ring and accent colours. */
    fun of(ring: Color, accent: Color): ImageVector = cache.getOrPut(ring to accent) {
        // 67 units are scaled to 24 dp, so the 11-unit ring stroke is about 3.9 dp.
        ImageVector.Builder(defaultWidth = 24.dp, defaultHeight = 24.dp, viewportWidth = 67f, viewportHeight = 67f)
            // Shift the path coordinates into the 67×67 viewport.
            .group(translationX = -23f, translationY = -21f) {
                // The ring is stroked but not filled, so its centre stays transparent. It is drawn
                // first, so the tick and leaf paint over it.
                addPath(addPathNodes(RING), stroke = SolidColor(ring), strokeLineWidth = 11f)
                // Round caps and a round join soften the tick's two ends and its corner.
                addPath(
                    addPathNodes(TICK),
                    stroke = SolidColor(accent),
                    strokeLineWidth = 7f,
                    strokeLineCap = StrokeCap.Round,
                    strokeLineJoin = StrokeJoin.Round,
                )
                // The leaf is closed by z and filled in the accent colour with no stroke.
                addPath(addPathNodes(HUDHAA), fill = SolidColor(accent))
            }
            .build()
    }
}
