/*
 * Holds a feedback report: the user's reason, message and optional contact, with app, Android,
 * device and service details and an optional trace.
 *
 * Builds the feedback payload from user input and app facts, keeps it under a byte cap, and
 * renders it as preview text. serviceWord produces the word meant for FeedbackFacts.service.
 * feedbackItem copies clipped fields into one FeedbackBody and attaches log and crash lines as its
 * trace. It then re-measures the JSON form with encodedSize while it drops log lines. previewText
 * prints whatever body is finally kept.
 */
package org.cyretia.android.feedback

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.cyretia.android.health.HealthState
import org.cyretia.android.net.RetrofitFactory
import org.cyretia.android.policy.PauseState

/**
 * Only appVersion is renamed in JSON, to app_version; contact, device and trace default to null,
 * so decoding accepts JSON that omits them.
 */
@Serializable
data class FeedbackBody(
    val reason: String,
    val message: String,
    val contact: String? = null,
    @SerialName("app_version") val appVersion: String,
    val build: String,
    val android: String,
    val sdk: Int,
    val device: String? = null,
    val service: String,
    val language: String,
    val trace: List<String>? = null,
)

/**
 * The feedback payload's pure functions: service-state wording, the body
 * assembly + size cap, the preview, and the wire size used by the trim loop.
 */

/** What the "service" line says for the current keyboard state (English wire words). */
fun serviceWord(health: HealthState, pause: PauseState, nowMs: Long): String = when {
    // The first matching branch wins and health is checked before pause, so a disabled keyboard
    // reports "disabled" even while it is paused.
    health == HealthState.DISABLED -> "disabled"
    health == HealthState.ENABLED_NOT_BOUND -> "not_running"
    pause.isOffEverywhere() -> "off"
    pause.isPaused(nowMs) -> "paused"
    else -> "on"
}

/**
 * The trim priority when over the byte cap: drop the oldest log entries first
 * (in batches of 10), and if the log is exhausted and it's STILL over, drop the
 * trace outright.
 */
private const val TRIM_STEP = 10

/**
 * Assemble a [FeedbackBody] for [reason]/[message]/[contact] with [facts] joined
 * in. `technical` is the "include debug log" switch: when off, the body carries
 * no trace and no `device` line. The log rides as `trace` lines followed by the
 * crash lines; the whole body is then held under [FeedbackLimits.BODY_BYTES] by
 * dropping the oldest log entries (TRIM_STEP batches) and, once the log is
 * exhausted, the trace outright. The result's crash stamp is the first crash
 * line, set only when a trace is sent.
 */
fun feedbackItem(
    reason: FeedbackReason?,
    message: String,
    contact: String,
    technical: Boolean,
    facts: FeedbackFacts,
): FeedbackItem {
    // At most 60 crash lines are kept and later trimming never touches them; with technical off,
    // both lists are empty and the trace ends up null.
    val crashLines = if (technical) facts.crash.take(CrashTrace.MAX_LINES) else emptyList()
    // Crash and log lines share TRACE_LINES: with 60 crash lines, 240 slots remain, so takeLast
    // keeps the newest 240 entries of a longer log.
    val logCapacity = FeedbackLimits.TRACE_LINES - crashLines.size
    var logLines = if (technical) facts.log.takeLast(logCapacity) else emptyList()
    val base = FeedbackBody(
        reason = reason?.wire ?: "",
        message = message.trim().take(FeedbackLimits.MESSAGE),
        contact = contact.trim().take(FeedbackLimits.CONTACT).ifEmpty { null },
        appVersion = facts.appVersion,
        build = facts.build.take(FeedbackLimits.BUILD),
        android = facts.android.take(FeedbackLimits.ANDROID),
        sdk = facts.sdk,
        device = if (technical) facts.device.take(FeedbackLimits.DEVICE).ifEmpty { null } else null,
        service = facts.service.take(FeedbackLimits.SERVICE),
        language = facts.language.take(FeedbackLimits.LANGUAGE),
    )
    fun withTrace(lines: List<String>): FeedbackBody {
        // Log lines come first, then crash lines, each clipped to TRACE_LINE characters; an empty
        // combination becomes null rather than an empty list.
        val t = (lines + crashLines).map { it.take(FeedbackLimits.TRACE_LINE) }.ifEmpty { null }
        return base.copy(trace = t)
    }
    var body = withTrace(logLines)
    // Shrink only the debug log first; the trace is dropped outright if it
    // still stays over the cap once the log is gone.
    while (logLines.isNotEmpty() && encodedSize(body) > FeedbackLimits.BODY_BYTES) {
        // Each pass drops the 10 oldest log entries and measures again; a 245-entry log reaches
        // zero after 25 passes, which leaves only the crash lines.
        logLines = logLines.drop(TRIM_STEP)
        body = withTrace(logLines)
    }
    // Dropping the trace removes the crash lines as well, so the crash stamp below is then null.
    if (body.trace != null && encodedSize(body) > FeedbackLimits.BODY_BYTES) {
        body = body.copy(trace = null)
    }
    return FeedbackItem(body, crashStamp = if (body.trace != null) crashLines.firstOrNull() else null)
}

/**
 * The encoded size of [body] in UTF-8 bytes, serialized with
 * [RetrofitFactory]'s Json instance.
 */
fun encodedSize(body: FeedbackBody): Int =
    RetrofitFactory.json.encodeToString(FeedbackBody.serializer(), body)
        .toByteArray(Charsets.UTF_8).size

/** The fields that will be sent, one per line — the preview. */
fun previewText(body: FeedbackBody): String = buildString {
    // Contact, device and trace appear only when non-null; the trace prints its line count first,
    // then each line.
    appendLine("reason: ${body.reason}")
    appendLine("message: ${body.message}")
    body.contact?.let { appendLine("contact: $it") }
    appendLine("app_version: ${body.appVersion}")
    appendLine("build: ${body.build}")
    appendLine("android: ${body.android}")
    appendLine("sdk: ${body.sdk}")
    body.device?.let { appendLine("device: $it") }
    appendLine("service: ${body.service}")
    appendLine("language: ${body.language}")
    body.trace?.let {
        appendLine("trace: ${it.size}")
        it.forEach { e -> appendLine(e) }
    }
}.trimEnd()
