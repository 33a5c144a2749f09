/*
 * Supplies the overlay's vector glyphs. Some are stored stroked or filled vectors built once from
 * SVG path strings through line, filled and nodes. Others are getters that forward to OromoIcons.
 * Shield vectors are built on demand and cached per color. Every path string first goes through
 * normalizeSvgPath before addPathNodes parses it.
 */
package org.cyretia.android.ui.overlay

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathNode
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

import org.cyretia.android.ui.theme.OromoIcons

/**
 * The glyphs the overlay uses. Most are aliases of [OromoIcons]; the rest are
 * built as [ImageVector]s from SVG path data on a 24x24 viewport.
 */
object OverlayIcons {
    // Stroked line glyphs, round cap and join.
    val tickBold: ImageVector = line("M5 12.5l4.5 4.5L19 7.5", strokeWidth = 3f)
    /**
     * Both glyphs use a heavier stroke than line's 2f default; bang's second path is a 0.01-long
     * segment that a round cap renders as a dot.
     */
    val slash: ImageVector = line("M6 6l12 12", strokeWidth = 3f)
    val bang: ImageVector = line("M12 6v7.5", "M12 18v.01", strokeWidth = 3.5f)

    /**
     * These are getters with no backing field, so each read returns whatever OromoIcons holds at
     * that moment.
     */
    val trash: ImageVector get() = OromoIcons.delete
    val tick: ImageVector get() = OromoIcons.check
    val close: ImageVector get() = OromoIcons.close
    val pauseLine: ImageVector get() = OromoIcons.pause
    val chevronDown: ImageVector get() = OromoIcons.expandMore
    val chevronUp: ImageVector get() = OromoIcons.expandLess
    val chevronRight: ImageVector get() = OromoIcons.chevronRight
    val chevronLeft: ImageVector get() = OromoIcons.chevronLeft
    val retry: ImageVector get() = OromoIcons.refresh
    val warning: ImageVector get() = OromoIcons.warning
    val info: ImageVector get() = OromoIcons.info
    val wifiOff: ImageVector get() = OromoIcons.wifiOff
    val block: ImageVector get() = OromoIcons.block
    val clock: ImageVector get() = OromoIcons.schedule
    val phone: ImageVector get() = OromoIcons.smartphone
    val field: ImageVector get() = OromoIcons.textFields
    val globe: ImageVector get() = OromoIcons.`public`

    // Filled pause bars.
    val pauseBars: ImageVector = filled(
        "M7 5h2a1 1 0 0 1 1 1v12a1 1 0 0 1-1 1H7a1 1 0 0 1-1-1V6a1 1 0 0 1 1-1zM15 5h2a1 1 0 0 1 1 1v12a1 1 0 0 1-1 1h-2a1 1 0 0 1-1-1V6a1 1 0 0 1 1-1z",
    )

    /** Plus sign on an open book. */
    val bookPlus: ImageVector = line(
        "M5 4h10a3 3 0 013 3v13H8a3 3 0 01-3-3z",
        "M5 17a3 3 0 013-3h10M11 7v5M8.5 9.5h5",
    )

    /**
     * Keyed by Color value, so each distinct color gets one vector; nothing in this object ever
     * removes an entry.
     */
    private val shields = HashMap<Color, ImageVector>()

    /** A shield filled with [color] and a stroked white exclamation mark; cached per color. */
    fun shield(color: Color): ImageVector = shields.getOrPut(color) {
        // Each call that misses the cache builds a 24 by 24 viewport with a filled shield and a
        // 2.2-wide white mark drawn on top of it.
        ImageVector.Builder(defaultWidth = 24.dp, defaultHeight = 24.dp, viewportWidth = 24f, viewportHeight = 24f)
            .addPath(pathData = nodes("M12 3l8 3v6c0 4.5-3.4 8.2-8 9-4.6-.8-8-4.5-8-9V6z"), fill = SolidColor(color))
            .addPath(
                pathData = nodes("M12 8v5M12 16v.01"),
                stroke = SolidColor(Color.White), strokeLineWidth = 2.2f,
                strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round,
            )
            .build()
    }

    /**
     * Turns every string into its own black, round-capped stroked path inside one vector; bookPlus
     * relies on the 2f default width.
     */
    private fun line(vararg paths: String, strokeWidth: Float = 2f): ImageVector {
        val b = ImageVector.Builder(defaultWidth = 24.dp, defaultHeight = 24.dp, viewportWidth = 24f, viewportHeight = 24f)
        // Paths are added in argument order, so later strings draw over earlier ones.
        for (p in paths) {
            b.addPath(
                pathData = nodes(p),
                stroke = SolidColor(Color.Black), strokeLineWidth = strokeWidth,
                strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round,
            )
        }
        return b.build()
    }

    /**
     * Takes a single path string; pauseBars fits both bars into it by closing the first with z and
     * then starting a new M.
     */
    private fun filled(path: String): ImageVector =
        ImageVector.Builder(defaultWidth = 24.dp, defaultHeight = 24.dp, viewportWidth = 24f, viewportHeight = 24f)
            .addPath(pathData = nodes(path), fill = SolidColor(Color.Black))
            .build()

    /**
     * Normalization runs before parsing, so compact arc flags such as the 013 in bookPlus are
     * split into separate tokens.
     */
    private fun nodes(d: String): List<PathNode> = addPathNodes(normalizeSvgPath(d))
}

/*
 * Tokenizes SVG path data into a single space-separated string. One cursor walks the input, shared
 * by the separator skipper, the number reader and the main loop. A command letter resets the
 * argument count. Inside arc commands, argument slots 3 and 4 of every seven are read as single
 * characters. For example, "a3 3 0 013 3" becomes "a 3 3 0 0 1 3 3".
 */
/**
 * Rewrites SVG path data as space-separated tokens. The flag arguments of arc
 * commands are read as single characters, so compact flags such as `013` are
 * split apart. Unparseable input is appended unchanged.
 */
fun normalizeSvgPath(d: String): String {
    val out = StringBuilder()
    // The cursor is a shared mutable index that the local functions advance.
    var i = 0
    var cmd = ' '
    var argIndex = 0

    fun skipSeparators() {
        while (i < d.length && (d[i] == ' ' || d[i] == ',' || d[i] == '\n' || d[i] == '\t')) i++
    }

    fun number(): String {
        val start = i
        // Reads an optional sign, digits and at most one dot; for "-.8-8" the first call returns
        // "-.8" and stops at the second minus.
        if (i < d.length && (d[i] == '-' || d[i] == '+')) i++
        var dot = false
        while (i < d.length) {
            val c = d[i]
            when {
                c.isDigit() -> i++
                c == '.' && !dot -> { dot = true; i++ }
                (c == 'e' || c == 'E') && i + 1 < d.length -> {
                    i++
                    if (d[i] == '-' || d[i] == '+') i++
                }
                else -> return d.substring(start, i)
            }
        }
        return d.substring(start, i)
    }

    while (true) {
        skipSeparators()
        if (i >= d.length) break
        val c = d[i]
        // e and E are excluded here so that they stay part of numbers.
        if (c.isLetter() && c != 'e' && c != 'E') {
            cmd = c
            argIndex = 0
            if (out.isNotEmpty()) out.append(' ')
            out.append(c)
            i++
            continue
        }
        val isArc = cmd == 'a' || cmd == 'A'
        // An arc segment has seven arguments, and slots 3 and 4 are its large-arc and sweep flags.
        val slot = argIndex % 7
        val token = if (isArc && (slot == 3 || slot == 4)) d[i].toString().also { i++ } else number()
        // An empty token means no number could start here, so the rest of the input is appended
        // raw and the loop ends.
        if (token.isEmpty()) {
            out.append(d.substring(i))
            break
        }
        out.append(' ').append(token)
        argIndex++
    }
    return out.toString().trim()
}
