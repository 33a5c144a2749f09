/*
 * Splits word lists into request batches and builds the lowercase context around a word. The text
 * version tokenises, finds the token at the caret or the gap between tokens, and slices neighbours
 * on each side. The token-list version does the same for a given index and also passes on the
 * token's initial.
 */
package org.cyretia.android.policy

import org.cyretia.android.a11y.Token
import org.cyretia.android.a11y.Tokenizer
import org.cyretia.android.net.CheckRepository

/**
 * Order is kept and only the last batch may be short: 450 words give 200, 200 and 50, and an empty
 * list gives no batches.
 */
fun splitForBatch(words: List<String>, batchSize: Int = CheckRepository.MAX_BATCH): List<List<String>> {
    // A size of zero or less throws IllegalArgumentException.
    require(batchSize > 0) { "batchSize must be positive" }
    return words.chunked(batchSize)
}

/**
 * The up-to-[leftSize]/[rightSize] tokens strictly around the caret, tokenised with the
 * same tokenizer submitted text is.
 *
 * Anchored on the token the selection start touches; that token itself is excluded from
 * the context. Pure: no Android deps.
 */
fun contextWindow(
    fullText: String,
    selection: IntRange,
    leftSize: Int = 2,
    rightSize: Int = 2,
): ContextWindow {
    val tokens = Tokenizer.tokenize(fullText)
    val caret = selection.first
    // Set to -1 when no token touches the caret.
    val subjectIndex = tokens.indexOfFirst { it.touches(caret, caret) }
    // When the caret rests inside no token (e.g. on whitespace between words) there is no
    // subject; anchor context around the gap instead.
    val gap = if (subjectIndex >= 0) subjectIndex else tokens.count { it.end < caret }
    val leftStart = maxOf(0, gap - leftSize)
    // Right context starts after the subject token, or at the gap when there is none.
    val rightEnd = minOf(tokens.size, (if (subjectIndex >= 0) subjectIndex + 1 else gap) + rightSize)
    val left = tokens.subList(leftStart, gap).map { it.lower }
    val right = tokens.subList(if (subjectIndex >= 0) subjectIndex + 1 else gap, rightEnd).map { it.lower }
    return ContextWindow(left, right)
}

/** [contextWindow] of the token at [index], with `initial` set from the token itself. */
fun contextWindow(
    tokens: List<Token>,
    index: Int,
    leftSize: Int = 2,
    rightSize: Int = 2,
): ContextWindow {
    // The index must lie within tokens; index 0 gives an empty left side.
    val left = tokens.subList(maxOf(0, index - leftSize), index).map { it.lower }
    val right = tokens.subList(index + 1, minOf(tokens.size, index + 1 + rightSize)).map { it.lower }
    return ContextWindow(left, right, initial = tokens[index].initial)
}
