/*
 * Spell-checks a list of words by answering each distinct word from the cache where possible and
 * sending the rest to the backend in batches. Each batch reply passes through the rate status, can
 * invalidate the cache on an engine version change, and is written back under the same key used
 * for the lookup. The adapted batch size, the cache and the rate status are shared across calls,
 * so one call's timeouts and successes shape the next. The suggestion pass follows the same route
 * but asks for alternatives and merges them into existing cache entries.
 */
package org.cyretia.android.net

import java.io.InterruptedIOException
import java.util.concurrent.CancellationException
import org.cyretia.android.log.AppLog
import org.cyretia.android.policy.ContextWindow

/**
 * Spell-checks words: cache first, then the misses in batches to the backend.
 *
 * The batch size adapts: a 413 or a timeout halves it (not below [MIN_BATCH]),
 * and each successful batch doubles it back (capped at [batchSize]).
 */
class CheckRepository internal constructor(
    private val api: CheckApi,
    internal val cache: WordCache,
    private val rateStatus: RateStatus,
    private val nowMs: () -> Long = System::currentTimeMillis,
    private val batchSize: Int = MAX_BATCH,
    // Signed-in state per call; a change clears the rate state.
    private val signedIn: () -> Boolean = { false },
) {
    // Adapted batch size for the next request.
    @Volatile
    private var currentBatch: Int = batchSize

    // Primed with the current state, so the first call clears nothing.
    private var wasSignedIn = signedIn()

    // Read-only view of the adapted size, so it shows the effect of earlier calls.
    internal val nextBatchSize: Int get() = currentBatch

    // Only a flip of the signed-in state clears the rate status; repeated calls in the same state
    // change nothing.
    private fun onIdentityChange() {
        val now = signedIn()
        if (now == wasSignedIn) return
        wasSignedIn = now; rateStatus.clear()
    }

    suspend fun check(
        words: List<String>,
        contextProvider: (String) -> ContextWindow?,
    ): CheckResult {
        // Returning here skips the identity check, so a sign-in change goes unnoticed until a
        // non-empty call.
        if (words.isEmpty()) return CheckResult.EMPTY

        onIdentityChange()
        // Taken once, so every cache lookup in the loop below compares against the same instant.
        val nowSec = nowMs() / 1000
        val perWord = LinkedHashMap<String, WordStatus>()
        // Duplicates collapse; cached words skip the backend.
        val misses = ArrayList<Miss>()
        // distinct keeps first-occurrence order, so ["a","b","a"] gives the misses ["a","b"], and
        // perWord lists words in that order.
        for (word in words.distinct()) {
            val context = contextProvider(word)
            // The key is built from the word and the initial flag, so the same word at an initial
            // position and elsewhere is looked up under keys built with different flags.
            val key = statusKey(word, context?.initial == true)
            val hit = cache.get(key, nowSec)
            if (hit != null) {
                perWord[word] = hit.status
                continue
            }
            misses.add(Miss(word, key, context))
        }
        // Every word was cached: no request is made and no rate limit is reported.
        if (misses.isEmpty()) return CheckResult(perWord, cache.version, null)
        AppLog.i(TAG, "check start words=${words.size} cached=${perWord.size} misses=${misses.size}")

        // While the rate limit is paused nothing is sent.
        rateStatus.isPaused(nowMs())?.let { paused ->
            AppLog.w(TAG, "check paused kind=${paused.kind} until=${paused.untilEpochMs} unchecked=${misses.size}")
            return CheckResult(
                perWord = perWord,
                engineVersion = cache.version,
                rateLimit = null,
                unchecked = misses.map { it.word },
                pause = paused,
            )
        }

        // Most recent reply wins.
        var rateLimit: RateLimit? = null
        // The batches are cut once, so a size change made during this loop only applies to the
        // next call; 450 misses at 200 give batches of 200, 200 and 50.
        val batches = misses.chunked(currentBatch)
        for ((batchIndex, batch) in batches.withIndex()) {
            // Item ids restart at "0" in each batch and are only matched within that batch's
            // reply.
            val response = try {
                api.check(
                    CheckRequest(
                        items = batch.mapIndexed { i, miss -> toItem(miss, i.toString()) },
                    ),
                )
            } catch (error: CancellationException) {
                // Cancellation must propagate, not count as a failed batch.
                throw error
            } catch (error: InterruptedIOException) {
                // A timeout: the next batch goes out at half the size.
                currentBatch = (currentBatch / 2).coerceAtLeast(MIN_BATCH)
                AppLog.w(TAG, "check timed out; next batch size=$currentBatch")
                return failed(perWord, batches, batchIndex, rateLimit, error.javaClass.simpleName)
            } catch (error: Exception) {
                // Any other failure ends the check without touching the batch size.
                return failed(perWord, batches, batchIndex, rateLimit, error.javaClass.simpleName)
            }

            // Error replies are observed too, so a pause set by this reply is seen by failed() and
            // by later calls.
            val headers = response.rateHeaders()
            rateStatus.observe(response.code(), headers, nowMs())
            val checked = response.body()
            if (!response.isSuccessful || checked == null) {
                // Halving steps run 200, 100, 50, 25 and then stay at 25; other HTTP errors leave
                // the size as it is.
                if (response.code() == HTTP_TOO_LARGE) currentBatch = (currentBatch / 2).coerceAtLeast(MIN_BATCH)
                return failed(perWord, batches, batchIndex, rateLimit, "http ${response.code()}")
            }

            // Keep the last known limit when this reply carries none.
            rateLimit = rateLimitOf(headers, checked.rateLimit, nowMs() / 1000) ?: rateLimit
            // A version change invalidates every cached status; write-back below
            // then repopulates under the new version.
            if (checked.engineVersion != null && checked.engineVersion != cache.version) {
                AppLog.w(TAG, "engine version changed ${cache.version} -> ${checked.engineVersion}, cache dropped")
                // Entries already written by earlier batches of this call are dropped as well, but
                // their statuses stay in perWord.
                cache.invalidate(checked.engineVersion)
            }
            // If the reply repeats an id, the last result with that id is kept.
            val results = checked.results.associateBy { it.id }
            // No id answered: the batch counts as failed.
            if (batch.indices.none { results.containsKey(it.toString()) }) {
                // Only a batch with no answered id at all fails; one with some answers goes on,
                // and its missing words end up unchecked below.
                return failed(perWord, batches, batchIndex, rateLimit, "no results for batch")
            }
            // After a halving, each successful batch restores the size step by step, e.g. 25, 50,
            // 100, 200, never above batchSize.
            currentBatch = (currentBatch * 2).coerceAtMost(batchSize)

            // Entries are stamped with the time the reply arrived, not the time the check started.
            val cachedAt = nowMs() / 1000
            batch.forEachIndexed { i, miss ->
                // A dropped item stays absent from perWord: a green word must
                // carry a confirming backend status, not a guessed one.
                val result = results[i.toString()] ?: return@forEachIndexed
                val status = WordStatus.parse(result.status)
                val alternatives = result.suggestions.orEmpty()
                cache.put(miss.key, WordCache.Entry.of(status, result.candidate, alternatives, cachedAt))
                perWord[miss.word] = status
            }
        }

        // Every failure returns early, so anything unchecked here comes from items dropped inside
        // answered batches.
        val unchecked = misses.map { it.word }.filterNot(perWord::containsKey)
        if (unchecked.isNotEmpty()) {
            AppLog.w(TAG, "check partial: ${unchecked.size} of ${misses.size} words unanswered")
            // requested counts all misses, because every batch was sent.
            return CheckResult(
                perWord = perWord,
                engineVersion = cache.version,
                rateLimit = rateLimit,
                unchecked = unchecked,
                failure = "partial results",
                requested = misses.size,
            )
        }
        AppLog.i(
            TAG,
            "check done requested=${misses.size} answered=${misses.size - unchecked.size} " +
                "unanswered=${unchecked.size} batches=${batches.size} version=${cache.version}",
        )
        return CheckResult(
            perWord = perWord,
            engineVersion = cache.version,
            rateLimit = rateLimit,
            unchecked = unchecked,
            requested = misses.size,
        )
    }

    /** Cached candidate from the last check (no network), else the top suggestion; null when unknown. */
    fun candidate(word: String, initial: Boolean = false): String? =
        cache.get(statusKey(word, initial), nowMs() / 1000)?.let { it.candidate ?: it.suggestions.firstOrNull() }

    /** Suggestion strip: top alternatives for one word (cache aware, best effort). */
    suspend fun suggest(word: String): List<String> = suggest(listOf(word)) { null }[word].orEmpty()

    /**
     * Alternatives for a whole suggestion pass, in the same adaptive batches as
     * a check. Best effort like [suggest]: words the batches could not reach
     * are simply absent from the map.
     */
    suspend fun suggest(
        words: List<String>,
        contextProvider: (String) -> ContextWindow?,
    ): Map<String, List<String>> = suggestDetailed(words, contextProvider).alternatives

    // Takes the batch size as check left it but never changes it, and does not run the identity
    // check. Any failure returns the alternatives gathered so far together with a reason, so words
    // in unreached batches are absent from the map.
    suspend fun suggestDetailed(
        words: List<String>,
        contextProvider: (String) -> ContextWindow?,
    ): Suggested {
        val nowSec = nowMs() / 1000
        val out = LinkedHashMap<String, List<String>>()
        // Only cache entries that already carry suggestions count as hits.
        val misses = ArrayList<Miss>()
        for (word in words.distinct()) {
            val context = contextProvider(word)
            val key = statusKey(word, context?.initial == true)
            val hit = cache.get(key, nowSec)
            // A cached status alone is not enough; the entry must already hold suggestions, or the
            // word is sent again.
            if (hit != null && hit.suggested) {
                out[word] = hit.suggestions
                continue
            }
            misses.add(Miss(word, key, context))
        }
        if (misses.isEmpty()) return Suggested(out)
        // While paused, only the cache hits are returned, with the reason "paused".
        rateStatus.isPaused(nowMs())?.let {
            AppLog.w(TAG, "suggest paused kind=${it.kind} words=${misses.size}")
            return Suggested(out, "paused")
        }

        for (batch in misses.chunked(currentBatch)) {
            val reply = try {
                api.check(
                    CheckRequest(
                        items = batch.mapIndexed { i, miss -> toItem(miss, i.toString()) },
                        suggest = true,
                    ),
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                AppLog.w(TAG, "suggest failed reason=${error.javaClass.simpleName} words=${batch.size}")
                return Suggested(out, error.javaClass.simpleName)
            }
            rateStatus.observe(reply.code(), reply.rateHeaders(), nowMs())
            val checked = reply.body()
            if (!reply.isSuccessful || checked == null) {
                AppLog.w(TAG, "suggest failed reason=http ${reply.code()} words=${batch.size}")
                return Suggested(out, "http ${reply.code()}")
            }
            if (checked.engineVersion != null && checked.engineVersion != cache.version) {
                AppLog.w(TAG, "engine version changed ${cache.version} -> ${checked.engineVersion}, cache dropped")
                cache.invalidate(checked.engineVersion)
            }
            val results = checked.results.associateBy { it.id }
            if (batch.indices.none { results.containsKey(it.toString()) }) {
                AppLog.w(TAG, "suggest failed reason=no results words=${batch.size}")
                return Suggested(out, "no results")
            }
            val cachedAt = nowMs() / 1000
            batch.forEachIndexed { i, miss ->
                val result = results[i.toString()] ?: return@forEachIndexed
                val alternatives = result.suggestions.orEmpty()
                // The cached entry, if still valid, keeps its status and candidate, and only its
                // suggestions are replaced; if none is valid, a new entry is built from the
                // reply's status.
                val entry = cache.get(miss.key, cachedAt)
                    ?: WordCache.Entry.of(WordStatus.parse(result.status), result.candidate, emptyList(), cachedAt)
                // Marking the entry as suggested makes the next suggestion pass for this key a
                // cache hit.
                cache.put(miss.key, entry.copy(
                    candidate = entry.candidate ?: result.candidate,
                    suggestions = alternatives,
                    suggested = true,
                ))
                // A word answered with no alternatives maps to an empty list, while an unreached
                // word has no entry at all.
                out[miss.word] = alternatives
            }
        }
        return Suggested(out)
    }

    // Partial result: words checked so far stay usable; the rest are reported unchecked.
    private fun failed(
        perWord: Map<String, WordStatus>,
        batches: List<List<Miss>>,
        from: Int,
        rateLimit: RateLimit?,
        reason: String,
    ): CheckResult {
        // With batches of 200, 200 and 50 and a failure at index 1, the last 250 words are
        // unchecked, with any word an earlier batch left unanswered, and requested is 200.
        val unchecked = batches.flatten().map { it.word }.filterNot(perWord::containsKey)
        AppLog.w(TAG, "check failed at batch $from/${batches.size} reason=$reason unchecked=${unchecked.size}")
        // The pause is queried after the reply was observed, so a pause started by the failing
        // reply is included.
        return CheckResult(
            perWord = perWord,
            engineVersion = cache.version,
            rateLimit = rateLimit,
            unchecked = unchecked,
            pause = rateStatus.isPaused(nowMs()),
            failure = reason,
            requested = batches.take(from).sumOf(List<Miss>::size),
        )
    }

    // Filtering runs after the window is cut, so an over-long token shrinks the context rather
    // than letting an earlier token in: left [a, b, LONG] becomes takeLast(2) = [b, LONG], then
    // [b].
    private fun toItem(miss: Miss, id: String): CheckItem {
        val windowTokens = miss.context?.left.orEmpty()
        val followingTokens = miss.context?.right.orEmpty()
        return CheckItem(
            id = id,
            word = miss.word,
            left = windowTokens.takeLast(CONTEXT_WINDOW).filter { sendable(it) },
            right = followingTokens.take(CONTEXT_WINDOW).filter { sendable(it) },
            initial = miss.context?.initial == true,
        )
    }

    // Keeps the key computed at lookup time, so the write-back uses exactly the key that missed.
    private class Miss(val word: String, val key: String, val context: ContextWindow?)

    companion object {
        private const val TAG = "OromoNet"
        /**
         * Number of tokens sent from each side of the word.
         */
        const val CONTEXT_WINDOW = 2
        /**
         * Default and upper bound of the batch size.
         */
        const val MAX_BATCH = 200
        /**
         * Lower bound for halving.
         */
        const val MIN_BATCH = 25
        // HTTP 413 Payload Too Large.
        private const val HTTP_TOO_LARGE = 413

        // Context tokens longer than 40 chars are not sent.
        private fun sendable(token: String) = token.length <= 40

        // Counters from the body where present, else from the headers; the
        // reset time from the headers, in epoch seconds. Null when neither is present.
        private fun rateLimitOf(h: RateHeaders?, body: RateLimitInfo?, nowSec: Long): RateLimit? {
            // remaining comes only from the headers. resetSec is added to the current time, so 60
            // with nowSec 1000 gives 1060.
            if (h == null && body == null) return null
            return RateLimit(
                remainingMinute = h?.remaining,
                remainingDay = body?.remainingDay ?: h?.remainingDay,
                remainingMonth = body?.remainingMonth ?: h?.remainingMonth,
                limitDay = body?.limitDay ?: h?.limitDay,
                limitMonth = body?.limitMonth ?: h?.limitMonth,
                resetEpochSec = h?.resetSec?.let { it + nowSec },
            )
        }
    }
}
