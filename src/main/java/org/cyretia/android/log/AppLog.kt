/*
 * Keeps a bounded, thread-safe record of the most recent log lines. Each line is stamped, tagged
 * with its level, scrubbed of bearer tokens and id_token values, and also sent to
 * android.util.Log. The four level methods all go through append, which formats the line, adds it
 * under the lock and trims the oldest lines past the cap. It then bumps a revision counter that
 * observers collect through changes. snapshot, tail and size read the same deque under the same
 * lock.
 */
package org.cyretia.android.log

import android.util.Log
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * In-memory diagnostics ring buffer holding the most recent [MAX_LINES] log
 * lines. Every line is also forwarded to android.util.Log.
 *
 * Privacy: redaction does not rely on call-site discipline. [redact] scrubs
 * Google auth material (Bearer tokens, id_token= query/form values) from every
 * message before it enters the ring buffer or android.util.Log.
 */
object AppLog {

    /**
     * When the 2001st line is appended, the oldest line is dropped, so the buffer never holds more
     * than 2000 lines.
     */
    const val MAX_LINES = 2000
    private const val TAG = "AppLog"

    // Pre-sized so the ringbuffer never regrows under append().
    private val lines = ArrayDeque<String>(2016)
    /**
     * Guards every read and write of lines; revision is bumped outside it, so a collector can see
     * the bump just after the line lands.
     */
    private val lock = Any()

    // Pre-built formatter (Locale.US ⇒ stable digits, no Locale.getDefault()
    // lookup per line). Allocated once; DateTimeFormatter is thread-safe.
    // Tests inject a fixed stamp via [stamp].
    private val stampFormat =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    // Test seam: snapshot formatting is time-dependent. Production formats
    // LocalDateTime.now() with stampFormat; tests swap it for a fixed string.
    // Volatile so the swap happens-before any append() that reads it.
    @Volatile
    internal var stamp: () -> String = { stampFormat.format(LocalDateTime.now()) }

    /**
     * Privacy middleware: every message is scrubbed of Google auth material
     * before it is recorded. Match text is replaced by ([Regex.pattern] minus
     * the value class) + `<redacted>`.
     */
    private val redactors = listOf(
        Regex("Authorization: Bearer [^ \"\\r\\n]+"),
        Regex("id_token=[^ &\\r\\n\"]+"),
    )

    fun i(tag: String, msg: String) {
        append(Log.INFO, "I", tag, msg, null)
    }

    fun d(tag: String, msg: String) {
        append(Log.DEBUG, "D", tag, msg, null)
    }

    /**
     * The throwable adds only its simple class name to the buffered line; its message goes,
     * redacted, to android.util.Log alone.
     */
    fun w(tag: String, msg: String, t: Throwable? = null) {
        append(Log.WARN, "W", tag, msg, t)
    }

    fun e(tag: String, msg: String, t: Throwable? = null) {
        append(Log.ERROR, "E", tag, msg, t)
    }

    /** Package name helper: null-safe. Redacted to "<app>" unless [reveal]. */
    fun app(packageName: CharSequence?, reveal: Boolean = false): String =
        if (packageName == null) "-" else if (reveal) packageName.toString() else "<app>"

    /** The buffered logs in chronological order, one ring line per entry. */
    fun snapshot(): String = synchronized(lock) { lines.joinToString("\n") }

    // Bumped on each append()/clear() so observers can refresh.
    private val revision = MutableStateFlow(0L)
    /**
     * StateFlow conflates values, so a burst of appends may reach a slow collector as a single
     * jump in the counter.
     */
    val changes: StateFlow<Long> = revision.asStateFlow()

    /** The last [n] lines, newest first. */
    fun tail(n: Int): List<String> =
        synchronized(lock) { lines.takeLast(n).asReversed().toList() }

    /**
     * The revision is bumped here too, so observers refresh to an empty view.
     */
    fun clear() {
        synchronized(lock) { lines.clear() }
        revision.update { it + 1 }
    }

    fun size(): Int = synchronized(lock) { lines.size }

    private fun append(level: Int, lvl: String, tag: String, msg: String, t: Throwable?) {
        val safe = redact(msg)
        // For example, msg "ok", tag "Net" and an IOException at warn level give " W/Net ok
        // ex=IOException".
        val rest = " $lvl/$tag $safe" + (t?.let { " ex=${it.javaClass.simpleName}" } ?: "")
        synchronized(lock) {
            // The stamp is taken inside the lock, so buffer order matches stamp order.
            lines.addLast("${stamp()}$rest")
            while (lines.size > MAX_LINES) lines.removeFirst()
        }
        revision.update { it + 1 }
        // android.util.Log methods are throwing stubs under plain unit tests —
        // guard so host logic tests cannot fail here.
        try {
            // Sends the redacted message, plus the exception's redacted message when present.
            Log.println(level, tag, if (t == null) safe else "$safe: ${t.javaClass.simpleName}: ${t.message?.let { redact(it) }}")
        } catch (_: RuntimeException) {
            // framework stub under unit tests — ring buffer already received the line
        }
    }

    /**
     * Scrub Google auth material before the line is recorded. Matches become
     * ([Regex.pattern] minus the value class) + `<redacted>` — e.g.
     * `Authorization: Bearer <redacted>`.
     */
    private fun redact(s: String): String {
        var out = s
        // The replacement keeps the pattern text before the first '[', so matches become
        // "Authorization: Bearer <redacted>" or "id_token=<redacted>". A new pattern must keep its
        // literal prefix before any '['.
        for (r in redactors) out = r.replace(out, r.pattern.substringBefore('[') + "<redacted>")
        return out
    }
}
