package org.cyretia.android.a11y

import android.accessibilityservice.AccessibilityService
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.SystemClock
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicReference
import org.cyretia.android.log.AppLog

/**
 * Reads the focused editable field through accessibility and hands it on as a [FieldSnapshot].
 *
 * Each read is a blocking call into the source app's process. Reads therefore run on a single
 * worker thread and are bounded by [timeoutMs]; a read that does not answer in time is dropped
 * and the worker replaced, so a hung source app costs one read, not the caller's thread.
 *
 * - [onEvent] schedules a read once events have been quiet for [idleMs], but never later than
 * [maxWaitMs] after the burst began. An urgent event reads at once, at most every
 * [URGENT_GAP_MS].
 * - [noteEvent] keeps the latest focus or text event, so the worker can start from its source
 * node.
 *
 * Snapshots carry no live node.
 */
class FieldReader(
    private val service: AccessibilityService,
    private val gate: EventGate,
    private val handler: Handler,
    private val onSnapshot: (FieldSnapshot) -> Unit,
    /**
     * Called when a read finds no editable field, or finds one the gate does not let through.
     */
    private val onNoField: () -> Unit = {},
    private val idleMs: Long = IDLE_MS,
    private val timeoutMs: Long = TIMEOUT_MS,
    private val maxWaitMs: Long = MAX_WAIT_MS,
    private val clock: () -> Long = { SystemClock.uptimeMillis() },
) {
    @Volatile
    private var stopped = false

    private class Io(val executor: ExecutorService) {
        /** Source node of the latest noted event, kept across reads until a newer one replaces it. */
        var eventNode: AccessibilityNodeInfo? = null
    }

    @Volatile
    private var io = Io(newIo())

    @Volatile
    private var last: FieldSnapshot? = null

    /** The last no-field reason logged and when, so a repeat within [WHY_LOG_MS] is not logged again. */
    private var lastWhy: String? = null
    private var lastWhyAt = 0L

    /**
     * Whether the most recent read found a field, so a miss is logged once per run of misses, not
     * once per read.
     */
    private var lastReadHadField = true

    /** When the current burst began, so the read is never deferred past [maxWaitMs]. */
    private var burstStart = -1L

    /**
     * When the last urgent read ran, so urgent events read at most once per [URGENT_GAP_MS].
     * Starts far in the past, but not so far that `now - lastUrgentAt` overflows.
     */
    private var lastUrgentAt = Long.MIN_VALUE / 2

    /**
     * The latest focus or text event, whose source node the worker resolves. Only the latest is
     * kept.
     */
    private val pendingEvent = AtomicReference<AccessibilityEvent?>(null)

    /**
     * Why the most recent read found no field, for the log. Written on the worker, read back once
     * the read returns.
     */
    @Volatile
    private var noFieldWhy = ""

    /**
     * Schedules a read once events have been quiet for [idleMs], or at the latest [maxWaitMs]
     * after the burst began. An [urgent] event reads at once, unless another urgent read ran
     * within [URGENT_GAP_MS]. Runs on [handler].
     */
    fun onEvent(urgent: Boolean = false) {
        handler.post {
            if (stopped) return@post
            val now = clock()
            if (burstStart < 0) burstStart = now
            // An urgent read may skip the idle wait, but only once every URGENT_GAP_MS.
            val jump = urgent && now - lastUrgentAt >= URGENT_GAP_MS
            if (jump) lastUrgentAt = now
            // Otherwise hold off for idleMs - but never past maxWaitMs after the burst began.
            val delay =
                if (jump) {
                    0L
                } else {
                    minOf(idleMs, (burstStart + maxWaitMs - now).coerceAtLeast(0L))
                }
            handler.removeCallbacks(read)
            handler.postDelayed(read, delay)
        }
    }

    private val read: Runnable =
        Runnable {
            // This read answers the burst; the next event opens a fresh one.
            burstStart = -1L
            if (stopped) return@Runnable
            val snap = snapshot()
            // Log every read that finds a field, and only the first miss after one.
            if (snap != null || lastReadHadField) {
                AppLog.i(TAG, "read field=${snap != null} chars=${snap?.text?.length ?: -1}")
            }
            if (snap == null) logWhy(noFieldWhy)
            lastReadHadField = snap != null
            if (snap != null) onSnapshot(snap) else onNoField()
        }

    /** Reads the focused field on the worker, waiting at most [timeoutMs]. Blocks the caller. */
    fun snapshot(): FieldSnapshot? {
        if (stopped) return null
        val state = io
        // The worker may already be shut down; then there is nothing to read.
        val future =
            try {
                state.executor.submit(Callable { readFocused(state) })
            } catch (e: RejectedExecutionException) {
                return null
            }
        val snap: FieldSnapshot? =
            try {
                future.get(timeoutMs, TimeUnit.MILLISECONDS)
            } catch (e: TimeoutException) {
                future.cancel(true)
                // Abandon the hung read and start a fresh worker for later reads instead of
                // queuing behind it.
                state.executor.shutdownNow()
                if (!stopped) io = Io(newIo())
                AppLog.w(TAG, "field read timed out after ${timeoutMs}ms; event dropped")
                null
            } catch (e: ExecutionException) {
                // The read threw; report no field.
                AppLog.w(TAG, "field read failed: ${e.cause?.javaClass?.simpleName}")
                null
            }
        last = snap
        return snap
    }

    /** The result of the most recent read, for hosts that poll instead of listening. */
    fun lastSnapshot(): FieldSnapshot? = last

    /**
     * Keeps a copy of a focus, text or selection event so a later read can start from its source
     * node. Other event types and password events are ignored.
     */
    fun noteEvent(event: AccessibilityEvent) {
        if (stopped) return
        when (event.eventType) {
            AccessibilityEvent.TYPE_VIEW_FOCUSED,
            AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED,
            AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED,
            -> Unit
            else -> return
        }
        // Password fields are never read.
        if (event.isPassword) return
        val previous = pendingEvent.getAndSet(copyOf(event))
        if (previous != null) recycleEvent(previous)
    }

    /** Drops a scheduled read, ends the current burst and forgets the last snapshot. */
    fun cancelPending() {
        handler.post {
            handler.removeCallbacks(read)
            burstStart = -1L
        }
        last = null
    }

    /**
     * Stops the reader for good. The held event node is recycled on the worker, after any read
     * still running there, and the worker is then shut down.
     */
    fun shutdown() {
        AppLog.i(TAG, "reader shutdown")
        stopped = true
        handler.removeCallbacks(read)
        val state = io
        runCatching {
            state.executor.execute {
                state.eventNode?.let(::recycle)
                state.eventNode = null
            }
        }
        state.executor.shutdown()
        last = null
        pendingEvent.getAndSet(null)?.let(::recycleEvent)
    }

    /** Logs why a read found no field, unless the reason is empty or was just logged. */
    private fun logWhy(why: String) {
        if (why.isEmpty()) return
        val now = clock()
        if (why == lastWhy && now - lastWhyAt < WHY_LOG_MS) return
        lastWhy = why
        lastWhyAt = now
        AppLog.i(TAG, "no field: $why")
    }

    private fun readFocused(state: Io): FieldSnapshot? {
        val trace = FieldLocator.Trace()
        var activeWindowId = -1
        // Fetched at most once per read, and only when needed; recycled when the read ends.
        var windows: List<AccessibilityWindowInfo>? = null

        fun allWindows(): List<AccessibilityWindowInfo> =
            windows ?: (runCatching { service.windows }.getOrNull() ?: emptyList()).also { windows = it }

        // Lazy, so a step that finds the field spares the later ones.
        val lookups =
            sequence<FieldLocator.Lookup> {
                // 1. The source node of the latest noted event.
                yield(FieldLocator.Lookup("event") { freshEventNode(state) })
                // 2. Input focus in the active window.
                yield(
                    FieldLocator.Lookup("active") {
                        val root = service.rootInActiveWindow
                        if (root == null) {
                            null
                        } else {
                            activeWindowId = root.windowId
                            val focus = root.findFocus(AccessibilityNodeInfo.FOCUS_INPUT)
                            if (root !== focus) recycle(root)
                            focus
                        }
                    },
                )
                // 3. The service's global input focus.
                yield(
                    FieldLocator.Lookup("global") {
                        service.findFocus(AccessibilityNodeInfo.FOCUS_INPUT)
                    },
                )
                // 4. Input focus in each application window: only the focused ones if any are,
                //    otherwise all of them.
                val apps = allWindows().filter { it.type == AccessibilityWindowInfo.TYPE_APPLICATION }
                val focused = apps.filter { it.isFocused }
                for (w in if (focused.isNotEmpty()) focused else apps) {
                    yield(
                        FieldLocator.Lookup(if (w.isFocused) "win-focused" else "win") {
                            val root = w.root
                            if (root == null) {
                                null
                            } else {
                                val focus = root.findFocus(AccessibilityNodeInfo.FOCUS_INPUT)
                                if (root !== focus) recycle(root)
                                focus
                            }
                        },
                    )
                }
            }

        // The held event node is recycled only when it is replaced, not by a read.
        val release: (AccessibilityNodeInfo) -> Unit = { n -> if (n !== state.eventNode) recycle(n) }
        val found = FieldLocator.locate(lookups, release, trace)
        try {
            if (found == null) {
                val list = allWindows()
                val active = list.firstOrNull { it.id == activeWindowId }?.let { windowKind(it.type) } ?: "?"
                noFieldWhy = "${trace.line()} activeWin=$active windows=${list.joinToString(",") { windowKind(it.type) }}"
                return null
            }
            // What the gate passes over reads as no field at all.
            val skip = gate.skipReason(found.packageName?.toString(), found)
            if (!gate.shouldRead(found)) {
                noFieldWhy = "${trace.line()} gate=$skip"
                return null
            }
            noFieldWhy = ""
            return fromNode(found)
        } finally {
            found?.let(release)
            windows?.forEach { recycleWindow(it) }
        }
    }

    /**
     * Resolves the source node of the latest noted event, keeping it for later reads.
     *
     * Returns null when no node is held, when the held node can no longer be refreshed (it is
     * then dropped), or when it sits in a window that is not focused.
     */
    private fun freshEventNode(state: Io): AccessibilityNodeInfo? {
        // A newer event's source replaces the held node.
        pendingEvent.getAndSet(null)?.let { captured ->
            val source = runCatching { captured.source }.getOrNull()
            recycleEvent(captured)
            source?.let {
                state.eventNode?.let(::recycle)
                state.eventNode = it
            }
        }
        val held = state.eventNode ?: return null
        val fresh = runCatching { held.refresh() }.getOrDefault(false)
        if (!fresh) {
            state.eventNode = null
            recycle(held)
            return null
        }
        // A node whose window is not focused is kept, but not offered.
        val window = runCatching { held.window }.getOrNull()
        val stale = window?.run { !isFocused } == true
        if (window != null) recycleWindow(window)
        if (stale) return null
        return held
    }

    companion object {
        private const val TAG = "OromoA11y"
        /** How long events must be quiet before a read. */
        const val IDLE_MS = 500L
        /** How long a read may take before it is dropped. */
        const val TIMEOUT_MS = 5_000L
        /** The longest a read may be deferred after a burst of events began. */
        const val MAX_WAIT_MS = 2_000L
        /** Minimum spacing between urgent reads. */
        const val URGENT_GAP_MS = 250L
        /** A repeat of the same no-field reason within this time is not logged again. */
        const val WHY_LOG_MS = 30_000L

        /** Short name for an AccessibilityWindowInfo type, for the log. */
        fun windowKind(type: Int) = when (type) {
            AccessibilityWindowInfo.TYPE_APPLICATION -> "app"
            AccessibilityWindowInfo.TYPE_INPUT_METHOD -> "ime"
            AccessibilityWindowInfo.TYPE_SYSTEM -> "system"
            AccessibilityWindowInfo.TYPE_ACCESSIBILITY_OVERLAY -> "overlay"
            AccessibilityWindowInfo.TYPE_SPLIT_SCREEN_DIVIDER -> "divider"
            AccessibilityWindowInfo.TYPE_MAGNIFICATION_OVERLAY -> "magnifier"
            else -> "type$type"
        }

        /** Copies an event so it can be kept past the callback that delivered it. */
        private fun copyOf(event: AccessibilityEvent): AccessibilityEvent =
            if (Build.VERSION.SDK_INT >= 30) {
                AccessibilityEvent(event)
            } else {
                @Suppress("DEPRECATION")
                AccessibilityEvent.obtain(event)
            }

        /** Recycles a node; only done up to API 32. */
        private fun recycle(node: AccessibilityNodeInfo?) {
            if (node != null && Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
                node.recycle()
            }
        }

        /** Recycles an event, ignoring failures; only done up to API 32. */
        private fun recycleEvent(event: AccessibilityEvent) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
                runCatching { event.recycle() }
            }
        }

        /** Recycles a window, ignoring failures; only done up to API 32. */
        private fun recycleWindow(window: AccessibilityWindowInfo) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
                runCatching { window.recycle() }
            }
        }

        fun fromNode(node: AccessibilityNodeInfo): FieldSnapshot? {
            // Only editable fields become a snapshot; password and private fields never do.
            if (!node.isEditable || node.isPassword || EventGate.isPrivateInputType(node.inputType)) {
                return null
            }
            // A field showing its hint reads as empty.
            val empty = EventGate.showsHint(node)
            val bounds = Rect().apply { node.getBoundsInScreen(this) }
            return FieldSnapshot(
                text = if (empty) "" else node.text?.toString().orEmpty(),
                selectionStart = node.textSelectionStart,
                selectionEnd = node.textSelectionEnd,
                packageName = node.packageName?.toString().orEmpty(),
                className = node.className?.toString(),
                isPassword = false,
                isShowingHintText = empty,
                boundsInScreen = bounds,
                windowId = node.windowId,
                multiLine = node.isMultiLine,
                nodeKey = node.hashCode(),
            )
        }

        // One daemon thread, so reads never overlap.
        private fun newIo(): ExecutorService =
            Executors.newSingleThreadExecutor { r -> Thread(r, "OromoA11yIo").apply { isDaemon = true } }
    }
}
