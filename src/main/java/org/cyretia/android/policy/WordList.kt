/*
 * Collects the distinct words of a screen's tokens for checking, dropping one-letter words and the
 * word the user is still typing. words and langs are parallel lists of equal length, so index i in
 * one matches index i in the other.
 */
package org.cyretia.android.policy

import org.cyretia.android.a11y.Token

/**
 * Distinct normalized words from a screen, each paired with the language of the first
 * token that produced it.
 */
data class WordList(val words: List<String>, val langs: List<Lang?>, val packageName: String) {
    companion object {
        private const val APOSTROPHES = "'\u2019\u2018\u02bc`\u00b4"

        /**
         * Build from a token list. Words shorter than two characters and words still being
         * typed at the caret are left out.
         */
        fun of(
            tokens: List<Token>, packageName: String,
            selection: IntRange?, text: CharSequence? = null, typing: Boolean = false,
        ): WordList {
            // A null selection gives caret -1, which turns off the pending test, so every token of
            // two or more characters is kept.
            val caret = selection?.first ?: -1
            // Insertion order plus putIfAbsent keeps first-seen order and the first token's
            // language for a repeated norm.
            val seen = LinkedHashMap<String, Lang?>()
            for (t in tokens) {
                if (t.norm.length >= 2 && (caret < 0 || !isPending(t, caret, text, typing))) {
                    seen.putIfAbsent(t.norm, t.lang)
                }
            }
            return WordList(
                seen.keys.toList(), seen.values.toList(), packageName,
            )
        }

        /**
         * Whether [t] is still being typed: it holds the caret, touches it while typing, or only
         * apostrophes lie between its end and the caret.
         */
        private fun isPending(t: Token, caret: Int, text: CharSequence?, typing: Boolean): Boolean {
            if (t.holdsCaret(caret)) return true
            if (typing && t.touches(caret, caret)) return true
            // Only a caret past the token's end and within the text is scanned; e.g. a token
            // ending at 5 with caret 7 is pending when text[5] and text[6] are both apostrophes.
            if (text == null || caret <= t.end || caret > text.length) return false
            for (i in t.end until caret) if (APOSTROPHES.indexOf(text[i]) < 0) return false
            return true
        }
    }
}
