/*
 * Caches word verdicts, each stamped with the absolute epoch second at which it expires, computed
 * from its status. Every read and write locks the backing map, so `get` checks expiry and removes
 * a stale entry in the same step as the lookup. Callers must use one clock for `Entry.of` and
 * `get`. `invalidate` clears all entries and records the new version under that same lock.
 * `statusKey` returns a caret-prefixed variant of a word only when `initial` is set and the word
 * has an uppercase letter.
 */
package org.cyretia.android.net

/**
 * Per-session word cache with a per-status TTL, LRU eviction past
 * [maxEntries], and a full flush when the ruleset version changes.
 * Thread-safe.
 */
internal class WordCache(private val maxEntries: Int = 4096) {
    /** One resolved word together with the epoch second it expires at. */
    internal data class Entry(
        val status: WordStatus,
        val candidate: String?,
        val suggestions: List<String>,
        val expiresAtEpochSec: Long,
        val suggested: Boolean = false,
    ) {
        companion object {
            /**
             * An OK verdict built at nowEpochSec 1000 expires at 4600, and `suggested` stays
             * false.
             */
            fun of(
                status: WordStatus,
                candidate: String?,
                suggestions: List<String>,
                nowEpochSec: Long,
            ) = Entry(
                status, candidate, suggestions,
                nowEpochSec + WordStatus.ttlSec(status),
            )
        }
    }

    init {
        require(maxEntries > 0) { "maxEntries must be positive" }
    }

    // accessOrder=true → LRU eviction; removeEldestEntry drops over budget.
    private val map = object : LinkedHashMap<String, Entry>(16, 0.75f, true) {
        // This runs after each insert, and a put adds at most one entry, so dropping a single
        // eldest entry keeps size at or below maxEntries.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Entry>): Boolean =
            size > maxEntries
    }

    /**
     * Written only inside invalidate's lock; being volatile, it can be read without the lock.
     */
    @Volatile var version: String? = null
        private set

    val size: Int get() = synchronized(map) { map.size }

    /** Live verdict for [word] at [nowEpochSec], or null on miss/expired. */
    fun get(word: String, nowEpochSec: Long): Entry? = synchronized(map) {
        // Because the map is access-ordered, this read also marks a hit as most recently used.
        val e = map[word] ?: return null
        // Expiry is inclusive: an entry with expiresAtEpochSec 4600 is already a miss at 4600, and it is
        // removed so it no longer takes up room in the cache.
        if (e.expiresAtEpochSec <= nowEpochSec) { map.remove(word); return null }
        e
    }

    /** Stores [entry] for [word], replacing any previous entry. */
    fun put(word: String, entry: Entry) { synchronized(map) { map[word] = entry } }

    /** Drops every entry and records the new ruleset [version]. */
    fun invalidate(version: String?) {
        synchronized(map) { map.clear(); this.version = version }
    }
}

/** Prefixes the word with `^` when [initial] is set and it contains any
 *  uppercase letter; otherwise returns the word unchanged. */
internal fun statusKey(word: String, initial: Boolean): String =
    if (initial && word.any { it.isUpperCase() }) "^$word" else word
