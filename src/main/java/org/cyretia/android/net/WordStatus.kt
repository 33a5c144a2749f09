/*
 * Turns a status string into a verdict and gives each verdict a lifetime in seconds. Unrecognized
 * strings become UNKNOWN, which has the shortest lifetime.
 */
package org.cyretia.android.net

/** Verdict for a word. */
enum class WordStatus {
    OK,
    WARN,
    ERROR,
    UNKNOWN;

    companion object {
        /** Parses a status string case-insensitively; anything unrecognized
         *  becomes UNKNOWN. */
        fun parse(wire: String): WordStatus =
            entries.firstOrNull { it.name.equals(wire, ignoreCase = true) } ?: UNKNOWN

        /** TTL per status, seconds (ok 1 h, warn/error 30 min, unknown 15 min). */
        fun ttlSec(status: WordStatus): Long = when (status) {
            OK -> 3_600L
            WARN, ERROR -> 1_800L
            UNKNOWN -> 900L
        }
    }
}
