package org.cyretia.android.overlay

import kotlin.math.abs
import org.cyretia.android.a11y.Tokenizer
import org.cyretia.android.net.CheckResult
import org.cyretia.android.net.WordStatus
import org.cyretia.android.policy.ContextWindow
import org.cyretia.android.policy.contextWindow

/** One word the check flagged. */
data class FlaggedWord(
    val word: String,
    val norm: String,
    val start: Int,
    val end: Int,
    val status: WordStatus,
    val context: ContextWindow,
)

/*
 * Turns a check result into the list of flagged words and picks the index to open on.
 * `flaggedWordsFrom` tokenizes the text, keeps one entry per normalised form and returns the
 * entries sorted by position. `startPage` then searches that sorted list against the caret.
 */

/** True for statuses that get a row: errors, warnings and unknown words. */
val WordStatus?.isFlagged: Boolean
    get() = this == WordStatus.ERROR || this == WordStatus.WARN || this == WordStatus.UNKNOWN

/**
 * One entry per distinct flagged word (by normalised form), in text order, each with its
 * context window.
 *
 * When a word occurs more than once, the first occurrence is kept, or, with a [caret] >= 0,
 * the occurrence starting nearest the caret. Pass -1 for no preference.
 */
fun flaggedWordsFrom(text: CharSequence, result: CheckResult, caret: Int = -1): List<FlaggedWord> {
    val tokens = Tokenizer.tokenize(text)
    val byNorm = LinkedHashMap<String, FlaggedWord>()
    tokens.forEachIndexed { index, t ->
        val status = result.perWord[t.norm] ?: return@forEachIndexed
        if (!status.isFlagged) return@forEachIndexed
        val word = FlaggedWord(
            text.subSequence(t.start, t.end).toString(), t.norm, t.start, t.end, status,
            contextWindow(tokens, index),
        )
        val prev = byNorm[t.norm]
        // The strict `<` means ties keep the earlier occurrence: with caret 10, occurrences
        // starting at 4 and 16 are both 6 away, so 4 stays.
        if (prev == null || (caret >= 0 && abs(word.start - caret) < abs(prev.start - caret))) byNorm[t.norm] = word
    }
    // Replacing an entry keeps its key's original map position even though its start moved, so
    // sorting by start restores text order.
    return byNorm.values.sortedBy { it.start }
}

/**
 * The index to open on: the last word ending at or before [caret], or 0 when there is none
 * or the caret is unknown (negative).
 */
fun startPage(words: List<FlaggedWord>, caret: Int): Int {
    if (caret < 0) return 0
    // The last flagged word that ends at or before the caret.
    val i = words.indexOfLast { it.end <= caret }
    // For words ending at 5, 12 and 30 with caret 20, the result is index 1; with caret 3 no word
    // qualifies, so -1 becomes 0.
    return i.coerceAtLeast(0)
}
