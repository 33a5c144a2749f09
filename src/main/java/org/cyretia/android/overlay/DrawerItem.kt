/*
 * Holds one drawer row's data; key, word and status are read from the flagged word on every
 * access, so they always match it.
 */
package org.cyretia.android.overlay

import org.cyretia.android.net.WordStatus

/**
 * One drawer row: the flagged word, its snippet, its suggestions, an optional [note], the
 * [applied] word and the [next] suggestion.
 */
data class DrawerItem(
    val flagged: FlaggedWord,
    val snippet: Snippet,
    val suggestions: List<String> = emptyList(),
    val note: ItemNote? = null,
    val applied: String? = null,
    val next: String? = null,
) {
    /**
     * The key is the flagged word's norm, not its displayed word.
     */
    val key: String get() = flagged.norm
    val word: String get() = flagged.word
    val status: WordStatus get() = flagged.status
}
