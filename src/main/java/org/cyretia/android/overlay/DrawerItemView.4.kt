/*
 * Draws one drawer entry for a flagged word: a row with a shield icon and a category label chosen
 * from the word's status, and a snippet of text around the word. SnippetText builds an annotated
 * string and records the character ranges of the struck word, the fix, or the plain marked word.
 * Text then stores its layout in remembered state. From that layout, drawBehind turns each
 * recorded range into a strike line, an underline, or a dashed underline. WARN selects the warn
 * color and label, and every other status falls back to the error ones.
 */
package org.cyretia.android.overlay

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.cyretia.android.R
import org.cyretia.android.net.WordStatus
import org.cyretia.android.ui.overlay.OverlayIcons
import org.cyretia.android.ui.overlay.OverlayType
import org.cyretia.android.ui.theme.LocalOromoColors
import org.cyretia.android.ui.theme.OromoColors

/**
 * These helpers go straight through .value, so a read made during composition subscribes the
 * caller to changes in that state.
 */
private fun moreValue(more: MutableState<Boolean>): Boolean {
    return more.value
}

private fun setMoreValue(more: MutableState<Boolean>, value: Boolean) {
    more.value = value
}

private fun turnValue(turn: State<Float>): Float {
    return turn.value
}

@Composable
private fun categoryLabel(status: WordStatus): String = stringResource(
        when (status) {
            // Only WARN gets its own label; UNKNOWN and every other status share the error label.
            WordStatus.WARN -> R.string.cat_warn
            else -> R.string.cat_error
        },
    )

/** Shield icon in the category color, with the category label. */
@Composable
private fun CategoryRow(status: WordStatus) {
    val c = LocalOromoColors.current
    // Uses the same status mapping as categoryLabel, so the shield color always matches the label
    // text.
    val shield = when (status) {
        WordStatus.WARN -> c.warn
        else -> c.error
    }
    Row(
        modifier = Modifier.heightIn(min = 18.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            imageVector = OverlayIcons.shield(shield),
            contentDescription = null,
            modifier = Modifier.size(16.dp),
        )
        Text(
            text = categoryLabel(status),
            color = c.inkMuted,
            style = OverlayType.category,
        )
    }
}

@Composable
private fun SnippetText(
    item: DrawerItem,
    fix: String?,
    maxLines: Int,
) {
    val c = LocalOromoColors.current
    val s = item.snippet
    // An UNKNOWN word that has a fix is not treated as unknown; it takes the strike-through path
    // like any other flagged word.
    val unknown = item.status == WordStatus.UNKNOWN && fix == null
    // Thin space around the struck word and the fix.
    val pad = "\u2009"
    // Character ranges of the marked words, used by the drawing once the text
    // is laid out.
    var wrong = IntRange.EMPTY
    // These are plain locals rebuilt on every recomposition and captured by the drawBehind lambda.
    // A range stays EMPTY when its branch is not taken.
    var right = IntRange.EMPTY
    var word = IntRange.EMPTY
    val text = buildAnnotatedString {
        // The leading ellipsis marks a snippet that was cut before its start.
        if (s.cutBefore) append('\u2026')
        append(s.before)
        // For example, before "ani" gets a space appended, while "ani " or an empty before gets
        // none.
        if (s.before.isNotEmpty() && !s.before.endsWith(' ')) append(' ')
        if (unknown) { // no fix: the word is only marked
            val start = length
            append(s.word)
            word = start until length
        } else { // struck through, with the fix beside it when there is one
            val start = length
            append(pad)
            withStyle(SpanStyle(color = c.inkMuted, textDecoration = TextDecoration.LineThrough)) {
                append(s.word)
            }
            append(pad)
            // The range spans both thin spaces, so the strike line runs slightly past each end of
            // the word.
            wrong = start until length
            if (fix != null) {
                append(' ')
                val fixStart = length
                append(pad)
                withStyle(SpanStyle(color = c.fix, fontWeight = FontWeight.Bold)) { append(fix) }
                append(pad)
                right = fixStart until length
            }
        }
        // A space is added only before text that starts with neither a space nor punctuation. For
        // example, "." is appended directly, while "xyz" gets " xyz".
        if (s.after.isNotEmpty() && !s.after.startsWith(' ') && !s.after.first().isPunctuation()) {
            append(' ')
        }
        append(s.after)
        if (s.cutAfter) append('\u2026')
    }
    // Marks are drawn behind the text over the words' measured bounds, once
    // layout completes.
    var layout by remember { mutableStateOf<TextLayoutResult?>(null) }
    Text(
        text,
        modifier = Modifier.padding(bottom = 3.dp).drawBehind {
            // On the first frame layout is still null, so nothing is drawn until onTextLayout
            // stores a result.
            val l = layout ?: return@drawBehind
            val wrongBox = l.rectFor(wrong)
            if (wrongBox != null) {
                val w = 1.5.sp.toPx()
                // The strike line runs through the vertical middle of the word's box, in the error
                // color.
                val y = wrongBox.center.y
                drawLine(c.error, Offset(wrongBox.left, y), Offset(wrongBox.right, y),
                    strokeWidth = w)
            }
            val rightBox = l.rectFor(right)
            if (rightBox != null) {
                // The fix is underlined 0.5sp below the bottom of its box.
                val y = rightBox.bottom + 0.5.sp.toPx()
                drawLine(c.fix, Offset(rightBox.left, y), Offset(rightBox.right, y),
                    strokeWidth = 1.5.sp.toPx())
            }
            val wordBox = l.rectFor(word)
            if (wordBox != null) {
                val w = 1.5.sp.toPx()
                val y = wordBox.bottom + 0.5.sp.toPx()
                // This draws a dashed underline in steps of w, filling every other step. For
                // example, with w = 2px over a 6px box, dashes cover 0–2 and 4–6. minOf clips the
                // last dash at the right edge.
                var x = wordBox.left
                var dirty = true
                while (x < wordBox.right) {
                    if (dirty) {
                        drawLine(c.warn, Offset(x, y), Offset(minOf(x + w, wordBox.right), y),
                            strokeWidth = w)
                    }
                    dirty = !dirty
                    x += w
                }
            }
        },
        color = c.ink,
        style = OverlayType.snippet,
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis,
        onTextLayout = { layout = it },
    )
}
