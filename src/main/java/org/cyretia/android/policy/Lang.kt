/*
 * Sorts a single word into a language bucket by checks taken in a fixed order, so the first rule
 * that fires decides.
 */
package org.cyretia.android.policy

/** Language bucket used by English gating and by the logs. */
enum class Lang { OROMO, AMHARIC, ENGLISH, UNKNOWN;
    companion object {
        /**
         * Classify a normalized word:
         *  * empty → UNKNOWN;
         *  * any Ge'ez character → AMHARIC;
         *  * anything other than a–z and apostrophe → UNKNOWN;
         *  * English closed-class word → ENGLISH;
         *  * qubee feature on an Oromo-shaped word → OROMO;
         *  * English letter cluster → ENGLISH;
         *  * otherwise OROMO if Oromo-shaped, else UNKNOWN.
         */
        fun fromWord(norm: String): Lang {
            val w = norm.lowercase()
            if (w.isEmpty()) return UNKNOWN
            // Ge'ez is checked before the a–z test, which would otherwise return UNKNOWN for it.
            if (w.any { it in GEEZ_FIRST..GEEZ_LAST }) return AMHARIC
            if (!w.all { it in 'a'..'z' || it == '\'' }) return UNKNOWN
            if (w in ENGLISH_CLOSED_CLASS) return ENGLISH // function words are checked before any Oromo feature
            // "check" contains "ch" but ends in a consonant pair, so it is not Oromo-shaped; it
            // then matches "ck" and returns ENGLISH.
            if (hasQubeeFeature(w)) return OROMO // qubee features take precedence over English markers
            if (ENGLISH_MARKER.containsMatchIn(w)) return ENGLISH
            // "dhufe" reaches OROMO through its qubee feature; "mana" has none and no English
            // marker, but is Oromo-shaped, so it is OROMO.
            return if (isOromoShaped(w)) OROMO else UNKNOWN
        }
    }
}
