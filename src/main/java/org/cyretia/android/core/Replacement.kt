/*
 * Locates the run of letters and apostrophes around a caret, splices a replacement over that span,
 * and works out where the caret lands afterwards. restoreCase carries the typed word's
 * capitalization and then its typographic apostrophe onto a suggestion.
 */
package org.cyretia.android.core

/** Find the word at the caret, or null if the cursor is not inside one. */
fun findWordAt(text: CharSequence, caret: Int): Range? {
    if (caret !in 0..text.length || text.isEmpty()) return null
    // A caret at text.length or on a non-word character yields null, so a caret just after the
    // last word, as in "abc" with caret 3, finds nothing.
    if (caret >= text.length || !isWordChar(text, caret)) return null

    var start = caret
    while (start > 0 && isWordChar(text, start - 1)) start--
    var end = caret
    // end is exclusive; for "a bcd e" with caret 3 the loops give start 2 and end 5.
    while (end < text.length && isWordChar(text, end)) end++

    // Reject pure-apostrophe fragments
    if (!text.subSequence(start, end).toString().any { it.isLetter() }) return null
    return Range(start, end)
}

fun isWordChar(text: CharSequence, index: Int): Boolean {
    if (index !in text.indices) return false
    val c = text[index]
    return c.isLetter() || c == '\'' || c == '\u2019'
}

fun replaceWord(text: String, range: Range, replacement: String): String =
    text.substring(0, range.start) + replacement + text.substring(range.end)

/**
 * Compute the caret position after replacement.
 * - Caret BEFORE the word: unchanged.
 * - Caret AFTER the word: adjusted by (replacementLen - wordLen).
 * - Caret INSIDE the word: placed at the end of the replacement.
 */
fun adjustCaret(originalCaret: Int, range: Range, replacement: String): Int = when {
    originalCaret <= range.start -> originalCaret
    // For range 2 to 5 and a five-letter replacement, a caret at 7 moves to 9.
    originalCaret >= range.end   -> originalCaret + (replacement.length - range.length)
    else                         -> range.start + replacement.length
}

/**
 * Preserve the user's capitalization pattern from [source] onto [suggestion].
 * Also preserves any apostrophe style the user typed.
 */
fun restoreCase(source: String, suggestion: String): String {
    if (source.isEmpty() || suggestion.isEmpty()) return keepApostrophe(source, suggestion)
    return keepApostrophe(source, restoreLetterCase(source, suggestion))
}

private fun keepApostrophe(source: String, suggestion: String): String {
    // The first of these marks found in source replaces every ASCII apostrophe in the suggestion.
    val mine = source.firstOrNull { it in "ʼ’‘`´" } ?: return suggestion
    return suggestion.replace('\'', mine)
}

private fun restoreLetterCase(source: String, suggestion: String): String {
    val sourceLetters = source.filter { it.isUpperCase() || it.isLowerCase() }
    val first = sourceLetters.firstOrNull() ?: return suggestion
    val allUpper = sourceLetters.all { it.isUpperCase() }
    // A one-letter capital source such as "A" skips this test and only capitalizes the
    // suggestion below, while mixed patterns such as "oRomo" fall through unchanged.
    if (allUpper && sourceLetters.length > 1) return suggestion.uppercase()
    val firstUpper = first.isUpperCase()
    val restLower = sourceLetters.drop(1).all { it.isLowerCase() }
    if (firstUpper && restLower && suggestion.isNotEmpty()) {
        return suggestion.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }  // upper the first
    }
    return suggestion
}
