/*
 * Holds one tokenized word with its span in the field text, its normalized form and its language.
 * It also gives span tests against a selection or a caret position.
 */
package org.cyretia.android.a11y

import org.cyretia.android.policy.Lang
import java.util.Locale

/**
 * A word token with its span in the value string.
 */
data class Token(
    val start: Int,
    val end: Int,
    val word: String,
    val norm: String,
    val lang: Lang,
    val hasQubeeFeature: Boolean,
    val initial: Boolean = false,
) {
    /**
     * Locale.ROOT keeps lowercasing independent of the device locale, so 'I' lowers to 'i' even
     * under a Turkish locale.
     */
    val lower: String get() = norm.lowercase(Locale.ROOT)

    /** Overlap/touch intersection. Zero-width spans intersect their containing token. */
    fun touches(spanStart: Int, spanEnd: Int): Boolean = start <= spanEnd && end >= spanStart

    /** True when [p] lies strictly inside this token. */
    fun holdsCaret(p: Int): Boolean = p in (start + 1) until end
}
