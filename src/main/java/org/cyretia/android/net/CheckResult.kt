/*
 * Summarizes a check run as each word's status, plus the engine version, rate limit, unchecked
 * words and any pause or failure.
 */
package org.cyretia.android.net

/** Mapped, caller-friendly summary of a check run. */
data class CheckResult(
    /** word -> status */
    val perWord: Map<String, WordStatus>,
    val engineVersion: String?,
    val rateLimit: RateLimit?,
    /** Words that were not checked. */
    val unchecked: List<String> = emptyList(),
    /** Non-null if a run was paused before finishing. */
    val pause: Pause? = null,
    /** Non-null if the whole run failed outright. */
    val failure: String? = null,
    /** Number of words submitted for checking. */
    val requested: Int = 0,
) {
    /**
     * Scans all map values on each call and gives zero for an empty map.
     */
    fun count(status: WordStatus): Int = perWord.values.count { it == status }

    companion object {
        /**
         * EMPTY has no words, requested zero, and no pause or failure.
         */
        val EMPTY = CheckResult(emptyMap(), null, null)
    }
}
