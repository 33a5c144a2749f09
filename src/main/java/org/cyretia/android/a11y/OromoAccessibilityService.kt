/*
 * Runs the spell checker as an accessibility service: it filters incoming events, hands accepted
 * ones to a FieldReader running on its own thread, and turns each field snapshot into a skip, idle
 * or check plan. Checks run as coroutines on the IO dispatcher. They are serialized so that only
 * one request is in flight, and their results are posted back to the main thread, where the
 * overlay paints them only if the field is still current. Overlay calls, retry scheduling and the
 * network and screen watchers all meet on the main handler. onServiceConnected must finish
 * building everything before events are useful, and teardown undoes it on unbind or destroy.
 */
package org.cyretia.android.a11y

import android.accessibilityservice.AccessibilityService
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.view.accessibility.AccessibilityEvent
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import org.cyretia.android.CyreTiaApplication
import org.cyretia.android.auth.AuthRepository
import org.cyretia.android.auth.ConsentNotice
import org.cyretia.android.health.ExitReasons
import org.cyretia.android.health.HealthChecker
import org.cyretia.android.health.HealthNotifier
import org.cyretia.android.health.HealthWorker
import org.cyretia.android.health.Heartbeat
import org.cyretia.android.log.AppLog
import org.cyretia.android.net.CheckRepository
import org.cyretia.android.net.CheckResult
import org.cyretia.android.net.Suggested
import org.cyretia.android.net.WordStatus
import org.cyretia.android.onboarding.ConsentStore
import org.cyretia.android.onboarding.InstallPath
import org.cyretia.android.onboarding.OnboardingNavigator
import org.cyretia.android.overlay.AnchorStorage
import org.cyretia.android.overlay.FailureKind
import org.cyretia.android.overlay.FlaggedWord
import org.cyretia.android.overlay.OverlayController
import org.cyretia.android.overlay.WordActions
import org.cyretia.android.policy.ConsentGuard
import org.cyretia.android.policy.Denylist
import org.cyretia.android.policy.FieldKind
import org.cyretia.android.policy.FieldKindSwitches
import org.cyretia.android.policy.PauseController
import org.cyretia.android.policy.PersonalDict
import org.cyretia.android.policy.UsageStore
import org.cyretia.android.policy.WordList
import org.cyretia.android.ui.app.AppIntents
import org.cyretia.android.ui.app.AppRoute

/**
 * Reads the focused field, has its words checked, and sends the result to
 * the overlay.
 */
class OromoAccessibilityService : AccessibilityService(), OverlayController.QuickActions {

    /**
     * Assigned in onServiceConnected before anything reads it: the denylist load, the pause
     * controller, the word actions and the force-stop check all depend on it.
     */
    private lateinit var prefs: SharedPreferences
    /**
     * Created with the instance but empty until loaded from prefs. The same object is shared by
     * the event gate, the word actions and the pause and dock tests on each snapshot and result.
     */
    private val denylist = Denylist()
    private lateinit var pause: PauseController
    private lateinit var words: WordActions

    private var overlay: OverlayController? = null
    private var gate: EventGate? = null
    private var readThread: HandlerThread? = null
    private var reader: FieldReader? = null
    private var heartbeat: Heartbeat? = null
    /**
     * Written on the main thread and read by the account-state coroutine on the IO dispatcher,
     * hence volatile; teardown clears it.
     */
    @Volatile private var auth: AuthRepository? = null
    private val main = Handler(Looper.getMainLooper())
    /** The running check. Cancelled when work for a newer field supersedes it. */
    @Volatile private var checkJob: Job? = null
    /** Uptime of the last text change, for telling typing from a settled field. */
    @Volatile private var lastTextChangeAt: Long = 0L
    /** The check in flight. A newer check waits for it to finish. */
    @Volatile private var sending: Job? = null
    /** True once an urgent read has been asked for since the last focus. */
    private var urgentSinceFocus = false
    /** One scope for the service's coroutines, cancelled in teardown. */
    @Volatile private var scope: CoroutineScope? = null
    /** Schedules retries of failed checks on the main thread. */
    private val retries = RetryPolicy(
        { delay -> main.removeCallbacks(retry); main.postDelayed(retry, delay) },
        { main.removeCallbacks(retry) },
    )
    /**
     * Posted on the main handler by the retry policy. It tells the policy the attempt ran, then
     * re-reads the field only while an error card is still up; if the card has moved on, the retry
     * does nothing.
     */
    private val retry: Runnable = Runnable { retries.onRetryRan(); if (overlay?.isShowingError() == true) {
                AppLog.i(TAG, "retry after failure attempt=${retries.attemptsMade}")
                reader?.onEvent()
            } }
    /**
     * Kept so teardown can unregister it; it stays null when registration failed, so teardown
     * skips it.
     */
    private var screen: BroadcastReceiver? = null
    private var network: ConnectivityManager.NetworkCallback? = null

    /** Which install path delivered this copy. Detected once connected. */
    @Volatile var installPath: InstallPath = InstallPath.UNKNOWN
        /**
         * Set only once, by the startup coroutine; until that coroutine runs, readers see UNKNOWN.
         */
        private set

    override fun onServiceConnected() {
        super.onServiceConnected()
        // Must come first: every line below that builds policy objects or reads saved state uses
        // prefs.
        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        denylist.loadFrom(prefs)
        // The service is running, so setup is no longer deferred.
        OnboardingNavigator.setSetupDeferred(this, false)
        // Back on, so any health notice is stale.
        HealthNotifier(this).clear()
        // Built from the same prefs, so a pause deadline is read from the same file as the
        // denylist.
        pause = PauseController(prefs)
        // The denylist is saved whenever the word actions change it.
        words = WordActions(
            personalDict = PersonalDict(prefs),
            denylist = denylist,
            pause = pause,
            fieldKinds = FieldKindSwitches(prefs),
        ) { it.saveTo(prefs) }
        InputMethodAccess.enable(this)

        val app = application as CyreTiaApplication
        auth = app.authRepository
        // The card's position is kept in its own preferences file.
        val anchors = AnchorStorage(getSharedPreferences("overlay", MODE_PRIVATE))
        // The service itself is the quick-actions target. A new snapshot request from the card
        // triggers a read that is urgent only when no card is showing. Dismissing the card also
        // clears the retry counter.
        overlay = OverlayController(this, anchors, this, words, CardSuggestions(app.checkRepository), prefs = prefs,
            onNewSnapshot = { reader?.onEvent(overlay?.isShowing() != true) },
            onCardDismissed = { resetRetry() }).also { it.attach() }
        // Published only after the overlay is attached, so running() never hands out a half-built
        // instance.
        running = WeakReference(this)

        // Field reads happen on their own thread.
        val readThread = HandlerThread("OromoA11yRead").also { it.start() }
        // The gate is given this app's package name and a consent guard over the stored consent.
        val g = EventGate(packageName, denylist, ConsentGuard(ConsentStore.of(this)))
        this.readThread = readThread
        // The SupervisorJob means one failing child, such as a check that throws, does not cancel
        // the scope or its sibling coroutines.
        scope = CoroutineScope(
            SupervisorJob() + Dispatchers.IO,
        )
        // This collector lives until teardown cancels the scope; it logs only the class name of
        // each state.
        scope?.launch {
            // Logs account state changes.
            auth?.observe()?.collect { state ->
                AppLog.i(TAG, "account ${state.javaClass.simpleName.lowercase()}")
            }
        }
        gate = g
        // Timeouts run on the read thread's looper. onSnapshot posts all its overlay work to the
        // main handler, so it does not depend on which thread calls it.
        val r = FieldReader(
            service = this,
            gate = g,
            handler = Handler(readThread.looper),
            onSnapshot = ::onSnapshot,
            onNoField = ::onNoField,
        )
        reader = r
        val h = Heartbeat.of(this)
        // The first pulse at connect; afterwards each event that passes consent pulses again.
        h.pulse()
        heartbeat = h
        // Both watchers are registered after the reader exists, because their callbacks call
        // reader.onEvent and the retry policy.
        watchNetwork()
        watchScreen()
        // Startup work kept off the main thread.
        scope?.launch {
            // Detection runs on the IO dispatcher, so the startup log below reports whatever was
            // found here.
            installPath = InstallPath.detect(this@OromoAccessibilityService)
            HealthWorker.enqueue(this@OromoAccessibilityService)
            // If the service was force-stopped, the next start says so.
            notifyIfForceStopped()
            // A terms revision this copy has not seen.
            ConsentNotice.postIfOutdated(this@OromoAccessibilityService)
            // Startup audit: consent state and install path.
            AppLog.i(TAG, "service connected consent=${g.consentAllowed()} install=$installPath")
        }
    }

    /** Alerts if the previous process ended in a new force-stop. See ExitReasons. */
    private fun notifyIfForceStopped() {
        // Returns early unless ExitReasons reports a force-stop it has not already handled; only
        // then is a health check run and posted.
        if (!ExitReasons.isNewForceStop(this, prefs)) return
        val health = HealthChecker(this).check()
        AppLog.i(TAG, "resumed after a force-stop, health=${health.state}")
        HealthNotifier(this).post(health)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        // Content changes are too frequent to log, and this app's own events are skipped too.
        if (event.eventType != AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED &&
            event.packageName != packageName) {
            // Package names only: never text, window titles, or view ids.
            AppLog.i(TAG, "event type=${eventName(event.eventType)} pkg=${AppLog.app(event.packageName)}")
        }
        // A null reader means the service is not connected or is torn down; returning here also
        // keeps the lateinit pause from being read too early.
        val r = reader ?: return
        // Without consent the card is hidden and nothing else runs, not even the heartbeat.
        if (gate?.consentAllowed() != true) { overlay?.hide(); return }
        heartbeat?.pulse()

        // Window changes can move or cover the field: re-anchor.
        if (event.eventType == AccessibilityEvent.TYPE_WINDOWS_CHANGED) {
            // This runs before the pause and gate checks, so the card is re-anchored even for
            // events that are dropped afterwards.
            overlay?.onWindowsChanged(windows)
        }
        // The pause is a wall-clock deadline, compared with the current time on each event.
        if (pause.isPaused(System.currentTimeMillis())) {
            AppLog.i(TAG, "event dropped=paused")
            overlay?.hide()
            return
        }
        // The gate is asked without a node; anything it rejects stops here before any state
        // changes.
        if (gate?.shouldHandle(event, null) != true) return

        // This is the previous snapshot, used only for its window id; it is null before the first
        // read.
        val f = r.lastSnapshot()
        // A content change counts only as a text change in the field's window.
        if (event.eventType == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED &&
            (f == null || !isRelevantContentChange(event, f.windowId))) return
        if (event.eventType == AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED ||
            event.eventType == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED) {
            // Stamped only after filtering, so content changes in other windows never count as
            // typing. onSnapshot treats a stamp under 450 ms old as still typing.
            lastTextChangeAt = SystemClock.uptimeMillis()
        }
        when (event.eventType) {
            AccessibilityEvent.TYPE_VIEW_FOCUSED -> {
                words.clearIgnored()
                // A new field closes the drawer.
                overlay?.closeDrawer()
                overlay?.onFieldFocused()
            }
            AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED -> overlay?.onTextChanged()
            // Negative window ids count as unknown and let the scroll through. For example, a
            // field in window 5 ignores a scroll in window 7 but not one with window id -1.
            AccessibilityEvent.TYPE_VIEW_SCROLLED ->
                // Scrolls in another window than the field's are ignored.
                if (f == null || f.windowId < 0 || event.windowId < 0 ||
                    event.windowId == f.windowId) overlay?.onScrolled()
            // A selection change means the user is in the field.
            AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED -> overlay?.onUserInField()
        }
        // The event is noted before onEvent so the reader has it when deciding what to read.
        r.noteEvent(event)
        // A new focus allows one urgent read again.
        if (event.eventType == AccessibilityEvent.TYPE_VIEW_FOCUSED) {
            // Reset before urgent is computed, so the focus event itself can claim the urgent
            // read.
            urgentSinceFocus = false
        }
        // The first field event after a focus skips the quiet period while
        // no card is showing.
        val urgent = overlay?.isShowing() != true && event.eventType in FIELD_EVENTS &&
            !event.isPassword && !urgentSinceFocus
        // For example, after a focus with no card up, the focus is urgent and sets the flag; the
        // next text change is not urgent and waits out the quiet period. Password events are never
        // urgent.
        if (urgent) urgentSinceFocus = true
        r.onEvent(urgent)
    }

    /** Nothing is reading a field right now. Clear pending work and the card. */
    private fun onNoField() {
        // The reset and the hide both go through the main handler, the thread where retry and
        // overlay state are changed.
        main.post { resetRetry(); overlay?.hide() }
    }

    private fun onSnapshot(s: FieldSnapshot) {
        main.post { overlay?.reposition(s) }
        // Cursor, length, and hint state only. Never the text itself.
        AppLog.i(TAG, "snapshot field=${FieldKind.of(s.className, s.multiLine)} chars=${s.text.length} caret=${s.selectionStart} hint=${s.isShowingHintText}")
        // Typing is judged from the last text change. For example, a change at uptime 10,000 and a
        // snapshot at 10,300 give 300 < 450, so the user counts as typing.
        val plan = SnapshotPlanner.plan(
            s, words::isSuppressed, words::isFieldTypeOn,
            pause.isPaused(System.currentTimeMillis()), denylist.contains(s.packageName),
            // Whether the user is still typing.
            SystemClock.uptimeMillis() - lastTextChangeAt < 450L,
        )
        when (plan) {
            is SnapshotPlanner.Plan.Skip -> {
                AppLog.i(TAG, "snapshot skipped=${plan.reason}")
                // Any queued or sending check is cancelled so a stale result cannot follow the
                // hide.
                checkJob?.cancel()
                main.post { resetRetry(); overlay?.hide() }
                return
            }
            is SnapshotPlanner.Plan.Idle -> {
                AppLog.i(TAG, "snapshot idle=${plan.reason}")
                checkJob?.cancel()
                main.post {
                    resetRetry()
                    // A newer snapshot arrived while we were off the main
                    // thread: it owns the card now.
                    if (reader?.lastSnapshot() !== s) return@post
                    // The card goes idle only if this snapshot is still the reader's latest;
                    // identity, not equality, is compared.
                    overlay?.idle(s)
                }
                return
            }
            is SnapshotPlanner.Plan.Check -> {}
        }
        // The Skip and Idle branches both returned, so the plan is a Check here.
        val (wordList, contexts) = plan
        val wordsToCheck = wordList.words
        // The checking state is posted before the coroutine starts, so it reaches the main queue
        // ahead of any result from this snapshot.
        main.post { overlay?.checking(s) }
        val repo = (application as CyreTiaApplication).checkRepository
        // A queued check this one replaces is cancelled; the one being sent
        // is left to finish.
        val previous = checkJob
        // After teardown the scope is null, so checkJob becomes null and no check runs.
        checkJob = scope?.launch {
            // At most one request is in flight. For example, if A is sending and B is queued when
            // C arrives, C cancels B and waits for it, then waits for A, and then sends.
            if (previous != null && previous !== sending) previous.cancelAndJoin()
            sending?.join()
            // sending is never cleared, but joining a job that has finished returns at once.
            sending = coroutineContext[Job]
            // Contexts are looked up by word. The device's online state is probed only when
            // the result has a failure; a clean result passes isOnline as true.
            val result = repo.check(wordsToCheck) { word -> contexts[word] }
            // A failure while the device is offline is reported as such.
            val failure = FailureKind.of(result.failure,
                online = result.failure == null || FailureKind.isOnline(this@OromoAccessibilityService))
            // Verdict counts only, never the words.
            val verdict = logLine(wordList, result) +
                (failure?.let { " kind=${it.name.lowercase()}" } ?: "")
            AppLog.i(TAG, verdict)
            main.post {
                // Usage is recorded on the main thread for every result, whether or not it is
                // painted.
                UsageStore.record(prefs, result)
                // The result only paints if its field is still the one read.
                val stillShowing = reader?.lastSnapshot() === s
                val paused = pause.isPaused(System.currentTimeMillis())
                val docked = denylist.contains(s.packageName)
                val consented = gate?.consentAllowed() == true
                // Paints only if the field is still the latest read, checking is not paused, the
                // app is not denylisted and consent still holds, all tested again at delivery
                // time.
                val painted = SnapshotPlanner.shouldApply(
                    stillShowing, paused, docked, consented,
                )
                AppLog.i(TAG, "result applied=$painted words=${result.perWord.size}")
                if (painted) {
                    // The retry policy is then given the failure keyed by field identity. A result
                    // carrying a pause is passed as no failure, so it is not retried.
                    overlay?.showFor(s, result, failure)
                    // A paused result is not a failure to retry.
                    retries.onResult(fieldKey(s), if (failure != null && result.pause == null) failure else null)
                }
            }
        }
    }

    /**
     * Falls back to the raw number if the lookup throws or returns null.
     */
    private fun eventName(type: Int): String =
        runCatching { AccessibilityEvent.eventTypeToString(type) }.getOrNull() ?: type.toString()

    /** Never contains words or node ids, only counts. */
    private fun logLine(list: WordList, result: CheckResult): String {
        // Lists every WordStatus, zero counts included, as lowercase name:count pairs inside
        // braces, so lines stay comparable between results.
        val counts = WordStatus.entries.joinToString(",", "{", "}") {
            "${it.name.lowercase()}:${result.count(it)}"
        }
        // A pause takes precedence over rate-limit figures; with neither present, the field reads
        // ok.
        val paused = result.pause?.let { "paused:${it.kind.name.lowercase()}" }
            ?: result.rateLimit?.let { "day=${it.remainingDay} month=${it.remainingMonth}" }
            ?: "ok"
        // Unchecked spans and transport failures say whether a quiet
        // result survived them.
        val extra = buildString {
            if (result.unchecked.isNotEmpty()) append(" unchecked=${result.unchecked.size}")
            if (result.failure != null) append(" failure=${result.failure}")
        }
        // Only the word count appears, inside angle brackets, and the package goes through
        // AppLog.app.
        return "pkg=${AppLog.app(list.packageName)} checked=<${list.words.size} words>" +
            " status=$counts engine=${result.engineVersion ?: "unknown"}" +
            " ratelimit=$paused sent=${result.requested}$extra"
    }

    /**
     * Interruptions need no handling.
     */
    override fun onInterrupt() {}

    /** Turns checking off for this app. */
    override fun blockApp(packageName: String) {
        // Goes through the word actions, whose change callback saves the denylist to prefs.
        words.turnOffForApp(packageName)
        AppLog.i(TAG, "blocked an app")
        // Stops reading at once, so the card does not stay on an app just turned off.
        stopReading()
    }

    /** Pauses checking for an hour. Expiry is read from the deadline. */
    override fun pauseOneHour() {
        AppLog.i(TAG, "paused for=1h")
        // 3,600,000 ms is 60 × 60 × 1000, one hour from now as a wall-clock deadline.
        pause.pauseUntil(System.currentTimeMillis() + PauseController.ONE_HOUR_MS)
        stopReading()
    }

    /** Checking was turned off: stop reading. */
    override fun checkingTurnedOff() {
        // Uses the same cleanup as blocking an app or pausing.
        stopReading()
    }

    /** Lifts the per-app block and reads the field again right away. */
    override fun unblockApp(packageName: String) {
        denylist.remove(packageName)
        AppLog.i(TAG, "unblocked an app")
        // The read is urgent, so the field is checked without waiting for the quiet period.
        reader?.onEvent(true)
    }

    /**
     * Every path that hides the card or finds no field calls this, so stale failures are not
     * retried.
     */
    private fun resetRetry() = retries.reset()

    /**
     * Identity of the field in the focused window, for the retry counter to
     * tell "same field still failing" from "a new one took focus".
     */
    private fun fieldKey(s: FieldSnapshot) = Triple(s.packageName, s.windowId, s.nodeKey)

    /** Tells the retry policy when the screen goes off and on. */
    private fun watchScreen() {
        // Any action other than ACTION_SCREEN_OFF, which here means SCREEN_ON, reports the screen
        // as on.
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) =
                retries.onScreen(i.action != Intent.ACTION_SCREEN_OFF)
        }
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_SCREEN_ON)
        }
        // Screen broadcasts come from the system, so the receiver is not
        // exported.
        val registered = runCatching {
            // From Android 13 the export flag can be passed; older releases use the two-argument
            // form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED)
            } else {
                @Suppress("UnspecifiedRegisterReceiverFlag")
                registerReceiver(receiver, filter)
            }
        }
        // A failed registration leaves screen null, so teardown does not try to unregister it.
        if (registered.isSuccess) screen = receiver
    }

    /** Retries a failed check when a validated network comes back. */
    private fun watchNetwork() {
        // Without a ConnectivityManager there is no network watching, and only the retry timer is
        // left.
        val cm = getSystemService(ConnectivityManager::class.java) ?: return
        // Only a validated network counts as back online.
        val transition = ValidatedTransition()
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(n: Network, caps: NetworkCapabilities) {
                val up = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                // Runs on the connectivity thread: hop to main before touching
                // retry state the timer handler also mutates.
                main.post {
                    // Goes on only when the ValidatedTransition reports the change it tracks;
                    // other capability updates stop here.
                    if (!transition.onCapabilities(up)) return@post
                    // Only an error card earns a resend.
                    if (overlay?.isShowingError() == true && retries.onBackOnline()) {
                        AppLog.i(TAG, "back online, retrying")
                        // The re-read is urgent, so the resend does not wait for the quiet period.
                        reader?.onEvent(true)
                    }
                }
            }

            // Losing the network is recorded on main, so the next validated capability counts as a
            // return.
            override fun onLost(n: Network) {
                main.post { transition.onLost() }
            }
        }
        // A registration that throws is swallowed, and network stays null.
        if (runCatching { cm.registerDefaultNetworkCallback(callback) }.isSuccess) {
            network = callback
        }
    }

    /** Clears pending work and the card. */
    private fun stopReading() {
        // Pending reads are dropped first so that no new snapshot starts a check after checkJob is
        // cancelled.
        reader?.cancelPending()
        checkJob?.cancel()
        resetRetry()
        overlay?.hide()
    }

    override fun openApp(route: AppRoute) {
        // The route is turned into an intent by AppIntents and started from the service's context.
        startActivity(AppIntents.open(this, route))
    }

    /** Whether checking is off everywhere. */
    val isOffEverywhere: Boolean get() = pause.isOffEverywhere()

    /**
     * Only the pause is lifted; no read is started here, so the card comes back with the next
     * event.
     */
    fun resumeEverywhere() {
        AppLog.i(TAG, "resumed everywhere")
        pause.resume()
    }

    /**
     * Teardown runs here and may run again in onDestroy; on a second pass the nulled fields make
     * most steps do nothing.
     */
    override fun onUnbind(intent: Intent?): Boolean {
        teardown()
        return super.onUnbind(intent)
    }

    override fun onDestroy() { teardown(); super.onDestroy() }

    private fun teardown() {
        AppLog.i(TAG, "service teardown")
        // A pending retry must not fire after teardown.
        main.removeCallbacks(retry)
        // Unregistering may throw if the receiver is already gone; runCatching swallows that.
        screen?.let { runCatching { unregisterReceiver(it) } }
        screen = null
        network?.let { cb ->
            runCatching {
                getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(cb)
            }
        }
        network = null
        auth = null
        // A dead instance must not be handed out as a live one.
        if (running?.get() === this) running = null
        overlay?.detach()
        overlay = null
        // Checks and the scope are cancelled before the reader shuts down, so no coroutine calls
        // into a reader that is being stopped.
        checkJob?.cancel()
        scope?.cancel()
        scope = null
        reader?.shutdown()
        // quitSafely lets messages already due on the read thread run before it stops.
        readThread?.quitSafely()
        reader = null
        gate = null
        readThread = null
    }

    /** The card's suggestions, backed by the check repository. */
    private inner class CardSuggestions(private val repo: CheckRepository) : OverlayController.Suggestions {
        /**
         * A single candidate, fetched without suspending, from the normalized word and its
         * context's initial.
         */
        override fun candidate(word: FlaggedWord): String? =
            repo.candidate(word.norm, word.context.initial)

        /**
         * Delegates to alternativesDetailed and keeps only its alternatives map.
         */
        override suspend fun alternatives(words: List<FlaggedWord>): Map<String, List<String>> =
            alternativesDetailed(words).alternatives

        override suspend fun alternativesDetailed(words: List<FlaggedWord>): Suggested {
            // Each word's context, keyed by its normalized form.
            val contexts = words.associate { it.norm to it.context }
            // associate keeps the last entry for a duplicate key, so when two flagged words share
            // a normalized form, the later word's context wins.
            return repo.suggestDetailed(words.map { it.norm }, contexts::get)
        }
    }

    companion object {
        /**
         * Log tag for every line this service writes.
         */
        private const val TAG = "OromoA11y"
        /**
         * The name of the service's preferences file; it is public.
         */
        const val PREFS_NAME = "service"
        /** Subtree and text content change flags. */
        private const val TEXT_CONTENT_CHANGES = 3
        /** The live instance, for the status action. */
        @Volatile private var running: WeakReference<OromoAccessibilityService>? = null
        /**
         * Returns null once teardown has cleared the reference or the instance has been collected.
         */
        fun running(): OromoAccessibilityService? = running?.get()

        /**
         * Only these event types can claim the urgent read after a focus.
         */
        private val FIELD_EVENTS = setOf(
            AccessibilityEvent.TYPE_VIEW_FOCUSED,
            AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED,
            AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED,
        )

        private const val TYPING_SLACK_MS = 50L

        /** A content change that can alter text: a subtree or text change,
         *  or one with no type given. */
        fun isTextContentChange(event: AccessibilityEvent): Boolean {
            val t = event.contentChangeTypes
            // 3 is CONTENT_CHANGE_TYPE_SUBTREE (1) or CONTENT_CHANGE_TYPE_TEXT (2). For example, t
            // = 4 gives 4 and 3 = 0 and is rejected, while t = 0 passes as a change of unknown
            // type.
            return t == 0 || t and TEXT_CONTENT_CHANGES != 0
        }

        /** A text change in the watched field's window. A missing window id
         *  on either side passes. */
        fun isRelevantContentChange(event: AccessibilityEvent, fieldWindowId: Int): Boolean =
            isTextContentChange(event) &&
                (fieldWindowId < 0 || event.windowId < 0 || event.windowId == fieldWindowId)
    }
}
