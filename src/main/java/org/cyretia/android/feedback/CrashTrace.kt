/*
 * Keeps a capped text summary of the latest uncaught exception in one file. install puts a
 * Recorder in front of the JVM default handler, and a crash then calls record. record builds the
 * lines through format and replaces the file with a temp-file rename. lines reads the record back,
 * and clearIf removes it only while its first line still equals the stamp the caller saw, so a
 * newer crash survives.
 */
package org.cyretia.android.feedback

import java.io.File
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * The bounded last-crash record: a plain local file, rewritten on every crash. The FIRST line is
 * its identity (a UTC stamp), so [clearIf] only deletes the crash it was given, never a newer one.
 */
class CrashTrace(private val file: File) {
    /** The recorded trace (identity line first), or empty when no crash is held. */
    fun lines(): List<String> = runCatching {
        // Blank lines are dropped and at most MAX_LINES are kept; any read error gives an empty
        // list, so an unreadable file looks the same as no crash.
        if (!file.isFile) emptyList() else file.readLines().filter { it.isNotEmpty() }.take(MAX_LINES)
    }.getOrDefault(emptyList())

    /** Rewrites the crash trace for [thread]. Never throws. */
    @Synchronized
    fun record(thread: Thread, e: Throwable, nowMs: Long = System.currentTimeMillis()) {
        runCatching {
            file.parentFile?.mkdirs()
            // The full text goes to a sibling temp file first, so the target is replaced by a
            // rename rather than truncated and rewritten in place.
            val tmp = File(file.path + ".tmp")
            tmp.writeText(format(thread.name, e, nowMs).joinToString("\n"))
            if (!tmp.renameTo(file)) {
                // Rename failed: delete the old file, then rename again.
                file.delete()
                tmp.renameTo(file)
            }
        }
    }

    /** Deletes the file only when its current identity line is [stamp] — never a newer crash. */
    @Synchronized
    fun clearIf(stamp: String?) {
        // A null stamp, a missing file or an empty file (null first line) never deletes anything.
        if (stamp != null && lines().firstOrNull() == stamp) file.delete()
    }

    companion object {
        const val MAX_LINES = 60
        private const val MAX_CAUSES = 5
        private val STAMP = DateTimeFormatter
            .ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US)
            .withZone(ZoneOffset.UTC)

        /** Pure formatting: stamp line, then causes with a stack tail, each line length-capped. */
        fun format(threadName: String, e: Throwable, nowMs: Long): List<String> {
            // The thread name is cut to 40 characters so the stamp line stays short.
            val lines = mutableListOf("crash ${STAMP.format(Instant.ofEpochMilli(nowMs))} UTC thread=${threadName.take(40)}")
            val seen = HashSet<Throwable>()
            var cause: Throwable? = e
            var depth = 0
            // The loop stops on a cause cycle (seen rejects a repeat), after five throwables, or
            // once the line cap is reached. Only class names and frames are written, never
            // messages.
            while (cause != null && seen.add(cause) && depth < MAX_CAUSES && lines.size < MAX_LINES) {
                lines.add((if (depth == 0) "" else "Caused by: ") + cause.javaClass.name)
                for (frame in cause.stackTrace) {
                    if (lines.size >= MAX_LINES) break
                    lines.add("\tat $frame")
                }
                cause = cause.cause
                depth++
            }
            // Each line is then cut to 400 characters.
            return lines.take(MAX_LINES).map { it.take(FeedbackLimits.TRACE_LINE) }
        }

        /**
         * Installs [trace] as the crash sink, keeping the prior handler so it still runs after
         * recording. Reinstalling retargets the EXISTING recorder to the new trace — a second
         * install never stacks another handler.
         */
        fun install(trace: CrashTrace) {
            val current = Thread.getDefaultUncaughtExceptionHandler()
            // An existing Recorder keeps its original previous handler and only switches which
            // file it writes.
            if (current is Recorder) { current.trace = trace; return }
            Thread.setDefaultUncaughtExceptionHandler(Recorder(trace, current))
        }
    }

    class Recorder(
        @Volatile var trace: CrashTrace,
        val previous: Thread.UncaughtExceptionHandler?,
    ) : Thread.UncaughtExceptionHandler {
        /**
         * Recording comes first, so the file is written before the previous handler runs, which
         * may end the process.
         */
        override fun uncaughtException(t: Thread, e: Throwable) {
            trace.record(t, e)
            previous?.uncaughtException(t, e)
        }
    }
}
