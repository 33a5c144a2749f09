/*
 * Paints highlight boxes behind two character ranges of a snippet and a wavy underline under a
 * third, all from a text layout held in shared state, and shows spelling suggestions as a row of
 * chips. The drawing helper turns each character range into per-line rectangles through
 * rangeRects, so a range that wraps gets one box per line. Nothing is drawn until the text layout
 * has been stored in that shared state.
 */
package org.cyretia.android.overlay

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.dp
import org.cyretia.android.R
import org.cyretia.android.ui.theme.OromoColors
import kotlin.ranges.IntRange
import kotlin.ranges.coerceIn

// Draws the rounded boxes behind the wrong and right ranges of a snippet and a wavy
// underline below the flagged word.
private fun snippetTextDrawBehind(
    wrong: IntRange,
    c: OromoColors,
    right: IntRange,
    word: IntRange,
    textLayout: MutableState<TextLayoutResult?>,
    drawScope: DrawScope,
) {
    // Until a layout has been stored the function returns at once, so the first frame shows plain
    // text.
    val layout = textLayout.value ?: return
    val padPx = with(drawScope) { 4.dp.toPx() }
    fun filled(range: IntRange, color: Color) {
        rangeRects(layout, range).forEach {
            drawScope.drawRoundRect(
                color = color, topLeft = it.topLeft, size = it.size, cornerRadius = CornerRadius(padPx, padPx),
            )
        }
    }
    // The wrong range is painted before the right range, so where the two overlap the right
    // range's color lies on top.
    filled(wrong, c.struckBg)
    filled(right, c.fixSoft)
    if (word.isEmpty()) return
    val waveHeight = with(drawScope) { 1.5.dp.toPx() }
    val waveStep = with(drawScope) { 2.dp.toPx() }
    rangeRects(layout, word).forEach { rect ->
        val baseline = rect.bottom - waveHeight
        val path = Path().apply {
            moveTo(rect.left, baseline)
            var x = rect.left
            var up = true
            while (x < rect.right) {
                // Each step draws a half-wave of width waveStep, with its control point
                // alternately above and below the baseline. A 6dp-wide word takes three segments:
                // up, down, up. The loop ends only once x reaches rect.right, so the last segment
                // can run past the word's right edge by up to one step.
                quadraticTo(x + waveStep / 2f, if (up) baseline - waveHeight else baseline + waveHeight, x + waveStep, baseline)
                x += waveStep
                up = !up
            }
        }
        drawScope.drawPath(path, c.error, style = Stroke(with(drawScope) { 1.dp.toPx() }))
    }
}

private fun Char.isPunctuation() = this in ".,;:!?)»”’"

/** Bounding rects for [range], split across the line breaks it spans. */
private fun rangeRects(layout: TextLayoutResult, range: IntRange): List<Rect> {
    if (range.isEmpty()) return emptyList()
    val length = layout.layoutInput.text.length
    // Clamping keeps offsets inside the text. On a 10-character text the range 5..20 becomes start
    // 5, endExclusive 10, and the range 12..15 becomes 10 and 10, which returns an empty list.
    val start = range.first.coerceIn(0, length)
    val endExclusive = (range.last + 1).coerceIn(start, length)
    if (start >= endExclusive) return emptyList()
    val result = ArrayList<Rect>(1)
    val firstLine = layout.getLineForOffset(start)
    val lastLine = layout.getLineForOffset(endExclusive - 1)
    if (firstLine > lastLine) return result
    for (line in firstLine..lastLine) {
        val from = maxOf(start, layout.getLineStart(line))
        // With visibleEnd set, the line end leaves out trailing whitespace, so boxes do not
        // stretch over spaces at a wrap.
        val to = minOf(endExclusive, layout.getLineEnd(line, visibleEnd = true))
        if (from < to) {
            val startBox = layout.getBoundingBox(from)
            val endBox = layout.getBoundingBox(to - 1)
            // Taking the min and max of both boxes keeps the rectangle's left below its right even
            // when the end character lies left of the start character, as in right-to-left text.
            result += Rect(minOf(startBox.left, endBox.left), layout.getLineTop(line), maxOf(startBox.right, endBox.right), layout.getLineBottom(line))
        }
    }
    return result
}

// region Chips
@Composable
private fun Chips(suggestions: List<String>, selected: Int, allMode: Boolean, drawerOpen: Boolean, onSelect: (Int) -> Unit) {
    // Unless allMode is set, only the first three suggestions are shown.
    val visible = if (allMode) suggestions else suggestions.take(3)
    val rowDescription = stringResource(R.string.drawer_a11y_suggestions)
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier
            .selectableGroup()
            .semantics { contentDescription = rowDescription },
    ) {
        // Because take keeps a prefix, each visible index equals that suggestion's index in
        // suggestions, so it can be compared with selected and passed to onSelect.
        visible.forEachIndexed { index, word ->
            Chip(text = word, on = index == selected, enabled = drawerOpen, index = index, count = visible.size, onClick = { onSelect(index) })
        }
    }
}
// endregion
