package org.cyretia.android.overlay

/** The word with its surrounding text. */
data class Snippet(
    val before: String,
    val word: String,
    val after: String,
    val cutBefore: Boolean,
    val cutAfter: Boolean,
)

/*
 * Builds a Snippet around a word span from up to 16 characters before it and 40 after. At an edge
 * where the text was cut, a partial word is dropped. Runs of whitespace collapse to single spaces.
 */

internal const val SNIPPET_LEFT = 16
internal const val SNIPPET_RIGHT = 40

/**
 * Context around [start, end). When cut, drops the partial word at the cut
 * edge so the fragment reads as words rather than a slice.
 */
fun snippet(text: CharSequence, start: Int, end: Int, left: Int = SNIPPET_LEFT, right: Int = SNIPPET_RIGHT): Snippet {
    val s = start.coerceIn(0, text.length)
    // Indices are clamped to the text, and an end before start gives an empty word.
    val e = end.coerceIn(s, text.length)
    val lo = (s - left).coerceAtLeast(0)
    val cutBefore = lo > 0
    val beforeRaw = text.subSequence(lo, s).toString().let {
        val space = it.indexOfFirst { c -> c.isWhitespace() }
        // Everything up to and including the first whitespace is dropped only when the text was
        // cut; with no whitespace, the fragment stays.
        if (cutBefore && space >= 0) it.substring(space + 1) else it
    }
    val hi = (e + right).coerceAtMost(text.length)
    val cutAfter = hi < text.length
    val afterRaw = text.subSequence(e, hi).toString().let {
        val space = it.indexOfLast { c -> c.isWhitespace() }
        // Trims after the last whitespace when the text was cut; whitespace only at index 0 leaves
        // the fragment for trimEnd to handle.
        if (cutAfter && space > 0) it.substring(0, space) else it
    }
    return Snippet(
        before = beforeRaw.flattenWhitespace().trimStart(),
        word = text.subSequence(s, e).toString(),
        after = afterRaw.flattenWhitespace().trimEnd(),
        cutBefore = cutBefore,
        cutAfter = cutAfter,
    )
}

private fun String.flattenWhitespace(): String = replace(Regex("\\s+"), " ")
