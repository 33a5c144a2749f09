package org.cyretia.android.ui.settings

import org.cyretia.android.policy.PersonalDict

/** Problems that can be found with an entered word. */
enum class WordProblem { SPACES, NOT_A_WORD, KNOWN }

/**
 * The problem that keeps [word] out of [dict], or null when it can be added. Spaces around the
 * word are ignored; a word is what the dictionary's own key keeps, so "nama!" is not one.
 */
fun wordProblem(word: String, dict: PersonalDict): WordProblem? {
    val w = word.trim()
    return when {
        w.any(Char::isWhitespace) -> WordProblem.SPACES
        PersonalDict.key(w).isEmpty() -> WordProblem.NOT_A_WORD
        dict.isKnown(w) -> WordProblem.KNOWN
        else -> null
    }
}
