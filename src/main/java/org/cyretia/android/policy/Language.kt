/*
 * Holds the letter-level tests that Lang.fromWord applies in order. These are Ge'ez bounds,
 * English markers and function words, qubee features and an Oromo syllable-shape check. The shape
 * check reduces a word to a consonant/vowel pattern and rejects clusters.
 */
package org.cyretia.android.policy

/** Bounds of the Ge'ez block's syllables used to detect Amharic script (U+1200..U+135A). */
const val GEEZ_FIRST = '\u1200'
const val GEEZ_LAST  = '\u135A'

private const val VOWELS = "aeiou"
/**
 * Each digraph is collapsed to one consonant before shape testing.
 */
private val DIGRAPH = Regex("ch|dh|ny|ph|sh|ts|zh") // one consonant unit

/**
 * Qubee features: long vowels, Oromo digraphs, x, q and the apostrophe.
 */
private val QUBEE_FEATURE = Regex("aa|ee|ii|oo|uu|dh|ch|sh|ny|ph|[xq']")

/** Letter clusters typical of English spelling ("c" not followed by "h"). */
internal val ENGLISH_MARKER = Regex("sch|th|ck|wh|gh|tion|c(?!h)")

/** English function words, classified as English before any Oromo feature check. */
internal val ENGLISH_CLOSED_CLASS: Set<String> = setOf(
    "the","and","or","but","of","to","in","on","at","for","with","by","from",
    "is","are","was","were","be","been","it","its","this","that","these","those",
    "you","i","we","they","he","she","not","if","my","your","our","his","her",
    "their","what","who","which","will","would","can","could","have","has","had",
    "do","does","did",
)

/** True when the word contains a qubee feature and is Oromo-shaped. */
fun hasQubeeFeature(word: String): Boolean {
    val w = word.lowercase()
    // A qubee feature alone is not enough; the word must also pass the shape check.
    return QUBEE_FEATURE.containsMatchIn(w) && isOromoShaped(w)
}

/**
 * Oromo syllable shape: only a–z and apostrophe, at least one vowel, no
 * leading or trailing consonant pair and no run of three consonants
 * (digraphs count as one consonant).
 */
fun isOromoShaped(word: String): Boolean {
    val w = word.lowercase()
    if (w.isEmpty()) return false
    if (!w.all { it in 'a'..'z' || it == '\'' }) return false
    // The apostrophe maps to C because it is not a vowel; "nyaata" becomes "Caata", then CVVCV.
    val cv = DIGRAPH.replace(w, "C").map { if (it in VOWELS) 'V' else 'C' }.joinToString("")
    // "strong" maps to CCCVCC and fails; "ga'a" maps to CVCV and passes.
    return "V" in cv && "CCC" !in cv && !cv.startsWith("CC") && !cv.endsWith("CC")
}
