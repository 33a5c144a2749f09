/*
 * Keeps the word set as one preference string and per-word source and time as a second string.
 * Reads go through a cached set that a change listener drops. Writes take a lock shared by every
 * instance, re-read the stored set, and save both strings in one edit. Saving also drops metadata
 * for words that are no longer in the set.
 */
package org.cyretia.android.policy

import android.content.SharedPreferences

import kotlinx.coroutines.flow.Flow

import org.cyretia.android.a11y.Tokenizer

/**
 * On-device list of words the user knows to be correct, each with the [WordSource] it was
 * learned from and when.
 *
 * Persisted as a comma-separated string in SharedPreferences; keys are
 * [Tokenizer.normalize]d and lowercased (first-letter capitalisation must not dodge a
 * match). Commas inside a key are stripped so the joined list round-trips losslessly.
 */
class PersonalDict(private val sp: SharedPreferences) {

    /**
     * Volatile so that a null written by the listener, or a set written by save, is seen on other
     * threads; null makes the next load parse prefs again.
     */
    @Volatile private var words: Set<String>? = null // lazy-loaded; invalidated on external change

    // Kept in a field: SharedPreferences only holds its listeners weakly.
    private val invalidate = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == null || key == PREF_KEY) words = null
    }

    /**
     * The listener also fires after this instance's own saves, so the cache is dropped and parsed
     * again once; a clear, reported with a null key, drops it as well.
     */
    init {
        sp.registerOnSharedPreferenceChangeListener(invalidate)
    }

    /** Looks the word up under the same canonical [key] that [add] stores. */
    fun isKnown(word: String): Boolean = key(word) in load()

    /**
     * Delegates to addAll, so a word whose key is blank writes nothing.
     */
    fun add(word: String, source: WordSource = WordSource.TYPED, nowMs: Long = System.currentTimeMillis()) {
        addAll(listOf(word), source, nowMs)
    }

    /**
     * Adds a whole batch in one write. Blank and already-known words are skipped; the
     * canonical [key] is stored, so the [isKnown] lookup against this set always agrees.
     */
    fun addAll(words: Iterable<String>, source: WordSource = WordSource.TYPED, nowMs: Long = System.currentTimeMillis()) {
        // Keys are computed outside the lock; a word whose canonical key comes out empty, such as
        // a blank one, is dropped here.
        val incoming = words.map { key(it) }.filter { it.isNotEmpty() }
        if (incoming.isEmpty()) return
        synchronized(WRITE_LOCK) {
            // Parsed from prefs rather than the cache under the lock, so an add made through
            // another instance is kept rather than overwritten.
            val current = parse(sp)
            // Duplicates inside one batch collapse in the set union and in associateWith.
            val fresh = incoming.filter { it !in current }
            // The return leaves addAll and releases the lock without writing.
            if (fresh.isEmpty()) return
            // First-learn wins: a word already known keeps its original source/time.
            val info = info(sp) + fresh.associateWith { WordInfo(source, nowMs) }
            save(current + fresh, info)
        }
    }

    /**
     * Re-inserts [word] under its canonical key (or verbatim when that key is empty),
     * optionally with the [WordInfo] it had before; without one any stored info is dropped.
     */
    fun restore(word: String, info: WordInfo?) {
        synchronized(WRITE_LOCK) {
            val current = parse(sp)
            // The verbatim fallback, matched by remove's verbatim lookup, lets a word whose key is
            // empty still be stored.
            val k = key(word).ifEmpty { word }
            if (k.isEmpty() || k in current) return
            // Given info replaces any entry for k; null info removes a stale entry instead.
            val merged = info(sp).let { m -> if (info != null) m + (k to info) else m - k }
            save(current + k, merged)
        }
    }

    /** Takes the stored key verbatim when present, else the canonical [key] the word was
     *  added under. */
    fun remove(word: String): Boolean {
        synchronized(WRITE_LOCK) {
            val current = parse(sp)
            // A verbatim match is tried first, so an entry stored non-canonically can still be
            // removed; "Abc" stored verbatim goes by "Abc", while an added "abc" is also found
            // through "Abc".
            val k = if (word in current) word else key(word)
            if (k !in current) return false
            // The word's metadata goes in the same edit.
            save(current - k, info(sp) - k)
            return true
        }
    }

    /** Words in stored order, from the cached set ([load]). */
    fun all(): List<String> = load().toList()

    /** Reactive list: re-emits whenever the stored words change. */
    fun asFlow(): Flow<List<String>> = sp.watch(PREF_KEY) { all(it) }

    /**
     * The first read parses prefs and caches the set; later reads reuse it until it is reset to
     * null.
     */
    private fun load(): Set<String> = words ?: parse(sp).also { words = it }

    private fun save(next: Set<String>, info: Map<String, WordInfo>) {
        // Set before apply(), so this instance's next isKnown already sees the words.
        words = next // visible to the writer right away
        // Metadata is only kept for words still in the set.
        sp.edit()
            .putString(PREF_KEY, next.joinToString(SEP))
            .putString(INFO_KEY, encodeInfo(info.filterKeys { it in next }))
            .apply()
    }

    companion object {
        const val PREF_KEY = "personal_dict.words"
        /**
         * An entry for "nagaa" added at 5000 is written as nagaa, tab, the source's wire, tab,
         * 5000.
         */
        const val INFO_KEY = "personal_dict.info"  // key\tSOURCE\tmillis, comma-joined
        /**
         * Keys have commas stripped by key(), so splitting on it gives back exactly the stored
         * words.
         */
        private const val SEP = ","
        private const val FIELD = '\t'
        /** One lock shared by all instances. */
        private val WRITE_LOCK = Any()

        /** Canonical form: trimmed, normalized, lowercased, with the separator stripped. */
        fun key(word: String): String =
            Tokenizer.normalize(word.trim()).lowercase().replace(SEP, "")

        /** Stored words read straight off prefs, without an instance. */
        fun all(prefs: SharedPreferences): List<String> =
            parse(prefs).toList()

        /**
         * A missing pref reads as "", which splits to one empty piece; the filter turns that into
         * an empty set.
         */
        private fun parse(sp: SharedPreferences): Set<String> =
            sp.getString(PREF_KEY, null).orEmpty()
                .split(SEP).filter { it.isNotEmpty() }.toSet()

        private fun encodeInfo(info: Map<String, WordInfo>): String =
            info.entries.joinToString(SEP) { (word, i) ->
                "$word$FIELD${i.source.wire}$FIELD${i.addedAtMs}"
            }

        /** Metadata of all stored keys, read straight off prefs; malformed entries are skipped. */
        fun info(prefs: SharedPreferences): Map<String, WordInfo> =
            prefs.getString(INFO_KEY, null).orEmpty().split(SEP)
                .mapNotNull { entry ->
                    val f = entry.split(FIELD)
                    // An entry must have exactly word, wire and millis; the empty piece from a
                    // missing pref has one field and is skipped.
                    if (f.size != 3) return@mapNotNull null
                    // The source is matched on the string form of its wire, as encodeInfo wrote
                    // it.
                    val source = WordSource.entries.firstOrNull { it.wire.toString() == f[1] }
                        ?: return@mapNotNull null
                    // An entry whose time field is not a number is dropped instead of failing the
                    // whole read.
                    val at = f[2].toLongOrNull() ?: return@mapNotNull null
                    f[0] to WordInfo(source, at)
                }
                .toMap()
    }
}
