/*
 * Converts the personal dictionary's words to and from a text file: encode joins them for export,
 * and decode turns file text back into normalised, distinct keys for import.
 */
package org.cyretia.android.ui.settings

import org.cyretia.android.policy.PersonalDict

/**
 * Export and import move the dictionary as plain text, one word per line, so the
 * file stays readable and editable in any text editor.
 */
internal object DictFile {
    /** For the system document picker. */
    const val MIME: String = "text/plain"

    /** The suggested file name. */
    const val DEFAULT_NAME: String = "oromo-personal-dictionary.txt"

    /**
     * Every word, the last included, ends in a newline, so ["a","b"] gives "a\nb\n"; an empty list
     * gives an empty file rather than a lone newline.
     */
    fun encode(words: List<String>): String =
        if (words.isEmpty()) "" else words.joinToString(separator = "\n", postfix = "\n")

    /**
     * Lines are normalised through the dictionary's own key, so an imported word
     * merges with a typed one instead of living beside it as a near-duplicate.
     * Blank lines are dropped rather than rejected, and duplicates are removed.
     */
    fun decode(text: String): List<String> =
        text.removePrefix("\uFEFF") // a Byte Order Mark some editors prepend
            .lineSequence()
            .map { PersonalDict.key(it) }
            .filter { it.isNotEmpty() }
            .distinct()
            .toList()
}
