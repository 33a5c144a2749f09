/*
 * Sends user feedback to the server and keeps what could not be delivered as JSON files in a
 * directory for a later retry. submit and drain both go through post, which sends once and, on a
 * 413 with a trace attached, resends without the trace. post classifies the reply as accepted,
 * rate-limited, rejected or transient. submit turns transient answers into queued files via
 * enqueue and then calls the schedule callback. drain later replays those files in name order, and
 * the time-prefixed names make that their queuing order.
 */
package org.cyretia.android.feedback

import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.cyretia.android.log.AppLog
import org.cyretia.android.net.FeedbackApi
import org.cyretia.android.net.RetrofitFactory

/**
 * Delivers feedback, keeping on disk in [dir] whatever could not be sent yet.
 *
 * [submit] tries once for an immediate answer; anything transient is left on
 * disk and [schedule] is asked to run [drain] later. Permanent rejections are
 * dropped.
 *
 * Drains are serialised on one mutex.
 */
class FeedbackOutbox(
    private val api: FeedbackApi,
    private val dir: File,
    private val crash: CrashTrace,
    private val schedule: () -> Unit,
    private val scope: CoroutineScope,
) {
    /**
     * Only drain takes this lock; submit can enqueue while a drain runs, and drain's re-read of
     * pending picks those files up.
     */
    private val draining = Mutex()

    fun hasPending(): Boolean = pending().isNotEmpty()

    /**
     * The work runs as a job in the outbox's own scope, not as a child of the caller, so
     * cancelling the caller only abandons the await while the send and any enqueue still complete.
     */
    suspend fun submit(item: FeedbackItem): FeedbackOutcome = scope.async {
        when (val result = post(item.body)) {
            is Post.Accepted -> {
                // Only finalise what has actually arrived: a trace that had to be
                // dropped to fit has gone nowhere, and the next crash has to say so.
                if (result.withTrace) crash.clearIf(item.crashStamp)
                FeedbackOutcome.Sent(result.id)
            }
            Post.RateLimited -> FeedbackOutcome.RateLimited
            is Post.Rejected -> FeedbackOutcome.Rejected(result.code)
            Post.Transient -> {
                // The file is written before schedule runs, so a drain started by the scheduler
                // already finds it.
                enqueue(Queued(item.body, item.crashStamp))
                // A scheduler failure must still leave the item queued.
                runCatching(schedule).onFailure {
                    AppLog.w(TAG, "feedback schedule failed reason=${it.javaClass.simpleName}")
                }
                FeedbackOutcome.Queued
            }
        }
    }.await()

    /**
     * Flushes in order until the queue is empty or the server stops answering.
     * `true` means nothing is left to retry; `false` means a transient or
     * rate-limited answer stopped the drain.
     */
    suspend fun drain(): Boolean = draining.withLock {
        var files = pending()
        while (files.isNotEmpty()) {
            for (file in files) {
                val queued = withContext(Dispatchers.IO) {
                    runCatching { RetrofitFactory.json.decodeFromString<Queued>(file.readText()) }
                        .getOrNull()
                }
                // A file that cannot be read or decoded is deleted so it cannot block every later
                // drain.
                if (queued == null) {
                    file.delete()
                    continue
                }
                when (val result = post(queued.body)) {
                    is Post.Accepted -> {
                        file.delete()
                        if (result.withTrace) crash.clearIf(queued.crashStamp)
                    }
                    // Returning here leaves this file and all later ones in place, so the next
                    // drain resumes in the same order.
                    Post.RateLimited, Post.Transient -> return false
                    is Post.Rejected -> file.delete()
                }
            }
            // Re-read to pick up items queued meanwhile; an unchanged list ends
            // the drain, so files that could not be deleted never loop forever.
            val next = pending()
            // File equality compares paths, so this means the same names are still present in the
            // same order.
            if (next == files) return true
            files = next
        }
        return true
    }

    /**
     * listFiles gives null when the directory is missing or unreadable, which becomes an empty
     * list; in-progress names end in .json.tmp, so the suffix filter excludes them.
     */
    internal fun pending(): List<File> =
        dir.listFiles { f -> f.isFile && f.name.endsWith(SUFFIX) }
            ?.sortedBy { it.name }
            ?: emptyList()

    private suspend fun enqueue(queued: Queued) {
        withContext(Dispatchers.IO) {
            dir.mkdirs()
            // Millis are zero-padded to 13 digits so that name order follows time order: 987
            // becomes 0000000000987 and sorts before 0000000001000. The UUID fragment separates
            // files created in the same millisecond.
            val name = "%013d-%s$SUFFIX".format(System.currentTimeMillis(), UUID.randomUUID().toString().take(8))
            val tmp = File(dir, "$name.tmp")
            tmp.writeText(RetrofitFactory.json.encodeToString(queued))
            // Rename is the commit: a half-written file is never visible to drain().
            tmp.renameTo(File(dir, name))
            // With 12 files, dropLast(10) returns the 2 oldest names, which are deleted, so only
            // the newest MAX_QUEUED survive.
            pending().dropLast(MAX_QUEUED).forEach { it.delete() }
            AppLog.i(TAG, "feedback queued pending=${pending().size}")
        }
    }

    private suspend fun post(first: FeedbackBody): Post {
        // One retry exists for exactly one condition: a payload over the upload
        // cap. The trace is optional, so it is the first thing to go.
        var body = first
        // The loop runs at most twice, because the second pass has no trace and the 413 branch can
        // no longer match.
        while (true) {
            val response = try {
                api.send(body)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (io: Exception) {
                // URL and message can carry whatever was in the report.
                AppLog.i(TAG, "feedback io reason=${io.javaClass.simpleName}")
                return Post.Transient
            }
            val code = response.code()
            // Both bodies are read or closed: okhttp warns on an unclosed response.
            val id = if (response.isSuccessful) {
                // A success with an empty or unparsable body still counts as accepted, with a null
                // id.
                withContext(Dispatchers.IO) { response.body()?.use { idOf(it.string()) } }
            } else {
                null
            }
            response.errorBody()?.close()
            // Size and code only: the report text stays out of the log.
            AppLog.i(TAG, "feedback code=$code trace=${body.trace?.size ?: 0}")
            when {
                response.isSuccessful -> return Post.Accepted(id, withTrace = body.trace != null)
                code == 413 && body.trace != null -> body = body.copy(trace = null)
                code == 429 -> return Post.RateLimited
                // Only 408 and 5xx are worth retrying; any other status, including 413 once the
                // trace is gone, is a permanent rejection.
                code == 408 || code >= 500 -> return Post.Transient
                else -> return Post.Rejected(code)
            }
        }
    }

    /**
     * Tolerant by design: an unreadable or unexpected reply yields no id
     * rather than an error.
     */
    private fun idOf(json: String): String? = runCatching {
        RetrofitFactory.json.parseToJsonElement(json).jsonObject["id"]?.jsonPrimitive?.content
    }.getOrNull()

    /**
     * Internal verdict of one delivery. submit maps it onto FeedbackOutcome, and drain uses it to
     * choose between deleting the file and stopping.
     */
    private sealed interface Post {
        data class Accepted(val id: String?, val withTrace: Boolean) : Post
        data object RateLimited : Post
        data class Rejected(val code: Int) : Post
        data object Transient : Post
    }

    /**
     * One queued report as stored on disk: the wire body plus the crash stamp its trace carries,
     * so a drain that gets it accepted can still clear that crash.
     */
    @Serializable
    private data class Queued(val body: FeedbackBody, val crashStamp: String? = null)

    companion object {
        private const val SUFFIX = ".json"
        private const val TAG = "OromoFeedback"

        const val MAX_QUEUED = 10
    }
}
