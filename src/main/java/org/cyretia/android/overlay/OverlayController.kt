/*
 * Runs the spell checker's overlay for the accessibility service. It owns up to three
 * TYPE_ACCESSIBILITY_OVERLAY windows, each a ComposeView inside a frame with its own
 * OverlayLifecycleOwner: the pill (with its tooltip, quick menu and skip toast) in an OverlayFrame,
 * the drop target shown while the pill is dragged, and the review drawer in a SheetFrame. The
 * service drives it on the main thread with each field snapshot and check result; the controller
 * turns them into a PillModel, places the pill at the spot remembered for the app or beside the
 * field, and writes accepted suggestions back into the field through the IME connection or the
 * node's set-text action. Field writes run on the IO dispatcher; everything else stays on main.
 */
package org.cyretia.android.overlay

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.content.SharedPreferences
import android.graphics.PixelFormat
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.WindowInsets
import android.view.WindowManager
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import android.widget.FrameLayout
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.cyretia.android.R
import org.cyretia.android.a11y.FieldSnapshot
import org.cyretia.android.a11y.InputMethodAccess
import org.cyretia.android.a11y.WriteResult
import org.cyretia.android.core.Range
import org.cyretia.android.core.adjustCaret
import org.cyretia.android.core.findWordAt
import org.cyretia.android.core.replaceWord
import org.cyretia.android.core.restoreCase
import org.cyretia.android.net.CheckResult
import org.cyretia.android.net.Suggested
import org.cyretia.android.policy.FixCounter
import org.cyretia.android.ui.app.AppRoute
import org.cyretia.android.ui.badge.ArrowSide
import org.cyretia.android.ui.badge.DismissTarget
import org.cyretia.android.ui.badge.Pill
import org.cyretia.android.ui.badge.PillModel
import org.cyretia.android.ui.badge.QuickMenu
import org.cyretia.android.ui.badge.SkipToast
import org.cyretia.android.ui.badge.Tooltip
import org.cyretia.android.ui.overlay.OverlayDims
import org.cyretia.android.ui.overlay.OverlayTheme

/**
 * The overlay of [service]: the pill beside the focused field and the review drawer it opens.
 *
 * [anchors] remembers where the pill rests per app; [quick] carries out the quick menu and the
 * drop on the target; [words] the word actions; [suggestions] gives the pill's candidate and the
 * drawer's alternatives. A fix written into the field is counted in [prefs]. [onNewSnapshot] asks
 * for a fresh read of the field (after a write, an ignore or a scroll); [onCardDismissed] is called
 * when the pill is dropped on the target. Every member is called on the main thread.
 */
class OverlayController(
    private val service: AccessibilityService,
    private val anchors: AnchorStorage,
    private val quick: QuickActions,
    private val words: WordActions,
    private val suggestions: Suggestions,
    private val prefs: SharedPreferences,
    private val onNewSnapshot: () -> Unit,
    private val onCardDismissed: () -> Unit,
) : DrawerActions {

    /** What the pill's menu and drop target ask of the service. */
    interface QuickActions {
        fun blockApp(packageName: String)
        fun pauseOneHour()
        fun checkingTurnedOff()
        fun unblockApp(packageName: String)
        fun openApp(route: AppRoute)
    }

    /** Suggestions for flagged words: a cached candidate, or alternatives fetched for a list. */
    interface Suggestions {
        fun candidate(word: FlaggedWord): String?
        suspend fun alternatives(words: List<FlaggedWord>): Map<String, List<String>>
        suspend fun alternativesDetailed(words: List<FlaggedWord>): Suggested
    }

    /** One overlay window: its frame, the ComposeView in it, its owner and its layout. */
    private class Window(
        val frame: FrameLayout,
        val view: ComposeView,
        val owner: OverlayLifecycleOwner,
        val params: WindowManager.LayoutParams,
    )

    /** What the pill's bubble says: its status on a tap, or the first-appearance hint. */
    private enum class Tip { STATUS, HINT }

    private val wm = service.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private val main = Handler(Looper.getMainLooper())
    private var scope: CoroutineScope? = null
    private var suggestJob: Job? = null

    private var snapshot: FieldSnapshot? = null
    private var result: CheckResult? = null
    private var failure: FailureKind? = null
    /** The word the pill offers a fix for. */
    private var pillWord: FlaggedWord? = null
    private var keyboard: Box? = null
    private var targetWindow: Box? = null
    private var anchor: Anchor? = null
    /** The pill's laid-out size in px; 0 until it is first measured. */
    private var pillW = 0
    private var pillH = 0
    /** Until this uptime the pill shows the applied tick. */
    private var appliedUntil = 0L
    /** Where the pill was when the drag began, and the zone it may be dropped on. */
    private var dragX = 0
    private var dragY = 0
    private var zone: DismissZone? = null
    /** The app the last drop on the target turned checking off for. */
    private var skippedPkg: String? = null

    // Read by the windows' content, so every change recomposes them.
    private var model by mutableStateOf<PillModel?>(null)
    private var tip by mutableStateOf<Tip?>(null)
    private var menu by mutableStateOf(false)
    private var skipped by mutableStateOf(false)
    private var hot by mutableStateOf(false)
    /** Popups open below the pill (else above), and the pill rests in a left corner. */
    private var below by mutableStateOf(true)
    private var left by mutableStateOf(false)

    private val drawer = DrawerState()
    private val listState = LazyListState()

    private var pill: Window? = null
    private var target: Window? = null
    private var sheet: Window? = null

    private val hideTip = Runnable { tip = null }
    private val endApplied = Runnable { model = model?.copy(justApplied = false) }
    private val endSkip = Runnable {
        skipped = false
        if (model == null) removePill()
    }

    fun attach() {
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    }

    /** Removes every window and cancels pending work; the service calls it on teardown. */
    fun detach() {
        main.removeCallbacksAndMessages(null)
        scope?.cancel()
        scope = null
        skipped = false
        model = null
        closeDrawer()
        removePill()
    }

    /** Hides the pill and the drawer; a skip toast on screen stays until it times out. */
    fun hide() {
        model = null
        tip = null
        menu = false
        closeDrawer()
        if (!skipped) removePill()
    }

    fun isShowing(): Boolean = model != null

    /** True while the pill shows a failed check. */
    fun isShowingError(): Boolean = model?.state == BadgeState.OFFLINE

    /** Keeps the keyboard and the field's window, which bound where the pill may rest. */
    fun onWindowsChanged(windows: List<AccessibilityWindowInfo>) {
        keyboard = windows.firstOrNull { it.type == AccessibilityWindowInfo.TYPE_INPUT_METHOD }?.let(::boundsOf)
        targetWindow = snapshot?.let { s -> windows.firstOrNull { it.id == s.windowId } }?.let(::boundsOf)
        // The field's window is gone from a known list: the card goes with it.
        if (snapshot != null && targetWindow == null && windows.isNotEmpty()) hide()
        drawer.bottomInsetPx = keyboardInset()
        if (model != null) place()
        layoutSheet()
    }

    fun closeDrawer() {
        suggestJob?.cancel()
        remove(sheet)
        sheet = null
        drawer.clear()
    }

    fun onFieldFocused() = closePopups()

    fun onTextChanged() = closePopups()

    /** The field may have moved with the scroll: a fresh read places the pill again. */
    fun onScrolled() {
        if (model != null) onNewSnapshot()
    }

    fun onUserInField() = closePopups()

    fun reposition(s: FieldSnapshot) {
        snapshot = s
        if (model != null) place()
    }

    /** The field has nothing to check: the pill shows the idle logo. */
    fun idle(s: FieldSnapshot) {
        snapshot = s
        show(PillModel(BadgeState.CLEAN))
    }

    fun checking(s: FieldSnapshot) {
        snapshot = s
        show(PillModel(BadgeState.CHECKING))
    }

    /**
     * Shows [r] for [s]: the badge state, the issue count and the word nearest the caret with its
     * cached fix. The first time issues show, the hint bubble explains the count once.
     */
    fun showFor(s: FieldSnapshot, r: CheckResult, failure: FailureKind?) {
        snapshot = s
        result = r
        this.failure = failure
        val flagged = flaggedWordsFrom(s.text, r, s.selectionStart)
        val word = flagged.getOrNull(startPage(flagged, s.selectionStart))
        pillWord = word
        val state = BadgeState.of(r)
        show(PillModel(state, BadgeState.issueCount(r), word = word?.word, fix = word?.let(suggestions::candidate), failure = failure))
        if (state == BadgeState.ISSUES && !prefs.getBoolean(KEY_HINT_SHOWN, false)) {
            prefs.edit().putBoolean(KEY_HINT_SHOWN, true).apply()
            showTip(Tip.HINT)
        }
        // An open drawer follows the check's pause or failure; an undo notice stays.
        if (sheet != null && drawer.banner != DrawerBanner.UNDO_NOTICE) drawer.banner = bannerFor(r, failure)
    }

    // ---- the pill ----------------------------------------------------------

    private fun show(m: PillModel) {
        model = m.copy(justApplied = SystemClock.uptimeMillis() < appliedUntil)
        if (pill == null) pill = openPill()
        place()
    }

    private fun openPill(): Window {
        val frame = OverlayFrame(
            service,
            draggable = true,
            onDragStart = ::onDragStart,
            onDrag = ::onDrag,
            onDragEnd = ::onDragEnd,
            onOutside = ::closePopups,
        )
        val p = layout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        return open(frame, p) { PillContent() }
    }

    private fun removePill() {
        remove(target)
        target = null
        remove(pill)
        pill = null
        anchor = null
    }

    /** The pill with its popups, which open on the side [popupBelow] picks. */
    @Composable
    private fun PillContent() {
        val m = model
        Column(horizontalAlignment = if (left) Alignment.Start else Alignment.End) {
            if (!below) Popups(m)
            if (m != null) {
                val moves = listOf(
                    Corner.TL to R.string.pill_move_tl,
                    Corner.TR to R.string.pill_move_tr,
                    Corner.BL to R.string.pill_move_bl,
                    Corner.BR to R.string.pill_move_br,
                ).filter { it.first != anchor?.corner }
                    .map { (corner, label) -> stringResource(label) to { moveTo(corner) } }
                Column(Modifier.onGloballyPositioned { onPillSize(it.size.width, it.size.height) }) {
                    Pill(
                        m,
                        onOpen = ::openDrawer,
                        onFix = ::fixFromPill,
                        onIgnore = ::ignoreFromPill,
                        onTap = { showTip(Tip.STATUS) },
                        onLongPress = { tip = null; menu = true },
                        actions = moves,
                    )
                }
            }
            if (below) Popups(m)
        }
    }

    @Composable
    private fun Popups(m: PillModel?) {
        val t = tip
        if (t != null && m != null) {
            Tooltip(statusText(m), visible = true, hint = t == Tip.HINT, arrow = ArrowSide(up = below, right = !left))
        }
        if (menu) {
            QuickMenu(
                onBlock = { menu = false; snapshot?.packageName?.let(quick::blockApp) },
                onPause = { menu = false; quick.pauseOneHour() },
                origin = TransformOrigin(if (left) 0f else 1f, if (below) 0f else 1f),
            )
        }
        if (skipped) SkipToast(::undoSkip)
    }

    /** What the pill's state says in words: the failure's reason when a check failed. */
    @Composable
    private fun statusText(m: PillModel): String = when {
        m.state == BadgeState.CHECKING -> stringResource(R.string.badge_checking)
        m.state == BadgeState.OFFLINE -> stringResource(m.failure?.message ?: R.string.badge_offline)
        m.state == BadgeState.PAUSED -> stringResource(R.string.badge_paused)
        m.issues > 0 -> pluralStringResource(R.plurals.badge_issues, m.issues, m.issues)
        else -> stringResource(R.string.badge_clean)
    }

    private fun showTip(t: Tip) {
        menu = false
        tip = t
        main.removeCallbacks(hideTip)
        main.postDelayed(hideTip, TIP_MS)
    }

    private fun closePopups() {
        tip = null
        menu = false
    }

    private fun onPillSize(w: Int, h: Int) {
        if (w == pillW && h == pillH) return
        pillW = w
        pillH = h
        // Not while dragging: the finger places the pill then.
        if (target == null) main.post { if (model != null) place() }
    }

    /**
     * Where the pill rests for the current field: at the spot remembered for the app, else beside
     * the field at the remembered corner, or in the field's column when it has no bounds. The
     * window grows from the pill toward the side its popups open on.
     */
    private fun place() {
        val s = snapshot ?: return
        val w = pill ?: return
        val field = boundsOf(s.boundsInScreen)
        val viewport = viewport()
        val insets = insets()
        val m = metrics()
        val spot = anchors.spot(s.packageName)
        val a = when {
            spot != null -> placeAtSpot(spot, viewport, keyboard, insets, targetWindow, m)
            field.isEmpty -> placeBesideField(field, viewport, keyboard, insets, targetWindow, m)
            else -> chooseAnchor(field, viewport, keyboard, insets, anchors.corner(s.packageName), targetWindow, m)
        }
        anchor = a
        left = a.corner.isLeft
        below = popupBelow(Box(a.x, a.y, a.x + m.width, a.y + m.height), field.takeUnless { it.isEmpty }, viewport, px(POPUP))
        // The disc sits at the pill's screen-edge end, so a pill on the right is mirrored.
        model = model?.copy(mirrored = !left)
        val p = w.params
        p.gravity = (if (below) Gravity.TOP else Gravity.BOTTOM) or (if (left) Gravity.LEFT else Gravity.RIGHT)
        p.x = if (left) a.x else viewport.right - a.x - m.width
        p.y = if (below) a.y else viewport.bottom - a.y - m.height
        wm.updateViewLayout(w.frame, p)
    }

    /** Remembers a corner for this app, from the pill's move actions, and moves there. */
    private fun moveTo(corner: Corner) {
        val pkg = snapshot?.packageName ?: return
        anchors.put(pkg, corner)
        anchors.putSpot(pkg, PillSpot.of(corner))
        place()
    }

    private fun onDragStart() {
        val w = pill ?: return
        val a = anchor ?: return
        closePopups()
        dragX = a.x
        dragY = a.y
        w.params.gravity = Gravity.TOP or Gravity.LEFT
        w.params.x = a.x
        w.params.y = a.y
        wm.updateViewLayout(w.frame, w.params)
        val edge = px(TARGET)
        val z = dismissZoneFor(viewport(), insets(), keyboard, edge, px(TARGET_MARGIN), px(TARGET_RADIUS))
        zone = z
        val p = layout(edge, edge, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE).apply {
            gravity = Gravity.TOP or Gravity.LEFT
            x = z.cx - edge / 2
            y = z.cy - edge / 2
        }
        target = open(FrameLayout(service), p) {
            // Room around the target for it to grow while the pill is over it.
            Column(Modifier.padding(OverlayDims.space2)) { DismissTarget(hot) }
        }
    }

    private fun onDrag(dx: Float, dy: Float, rawX: Float, rawY: Float) {
        val w = pill ?: return
        w.params.x = dragX + dx.roundToInt()
        w.params.y = dragY + dy.roundToInt()
        wm.updateViewLayout(w.frame, w.params)
        hot = zone?.contains(rawX.roundToInt(), rawY.roundToInt()) == true
    }

    /**
     * A drop on the target turns checking off for the app; any other drop is remembered as the
     * app's spot. A cancelled drag puts the pill back.
     */
    private fun onDragEnd(cancelled: Boolean) {
        remove(target)
        target = null
        val dropped = hot
        hot = false
        val s = snapshot
        val w = pill
        if (cancelled || s == null || w == null) {
            place()
            return
        }
        if (dropped) {
            dock(s.packageName)
            return
        }
        val m = metrics()
        val area = usableArea(viewport(), insets(), targetWindow)
        anchors.putSpot(s.packageName, spotFromDrop(w.params.x, w.params.y, m.width, m.height, m.height, area))
        place()
    }

    /** The pill was dropped on the target: the app is skipped, with an undo on the toast. */
    private fun dock(pkg: String) {
        skippedPkg = pkg
        skipped = true
        main.removeCallbacks(endSkip)
        main.postDelayed(endSkip, SKIP_MS)
        onCardDismissed()
        quick.blockApp(pkg)
    }

    private fun undoSkip() {
        main.removeCallbacks(endSkip)
        skipped = false
        skippedPkg?.let(quick::unblockApp)
        skippedPkg = null
        if (model == null) removePill()
    }

    /** Writes the pill's fix over its word. */
    private fun fixFromPill() {
        val s = snapshot ?: return
        val word = pillWord ?: return
        val fix = model?.fix ?: return
        scope?.launch {
            val done = withContext(Dispatchers.IO) { write(s, word.start, word.word, restoreCase(word.word, fix)) }
            if (done.written) applied()
            onNewSnapshot()
        }
    }

    private fun ignoreFromPill() {
        val word = pillWord ?: return
        words.ignoreOnce(word.word)
        onNewSnapshot()
    }

    /** A fix was written: it is counted, and the pill shows the tick for a moment. */
    private fun applied() {
        FixCounter.record(prefs)
        appliedUntil = SystemClock.uptimeMillis() + APPLIED_MS
        model = model?.copy(justApplied = true)
        main.removeCallbacks(endApplied)
        main.postDelayed(endApplied, APPLIED_MS)
    }

    // ---- the drawer --------------------------------------------------------

    /** Opens the drawer on the flagged words of the last result, focused near the caret. */
    private fun openDrawer() {
        val s = snapshot ?: return
        val r = result ?: return
        val flagged = flaggedWordsFrom(s.text, r, s.selectionStart)
        if (flagged.isEmpty()) return
        closePopups()
        closeDrawer()
        val screen = viewport().height
        drawer.screenPx = screen
        drawer.peekPx = (screen * PEEK).toInt()
        drawer.expandedPx = (screen * EXPANDED).toInt()
        drawer.bottomInsetPx = keyboardInset()
        drawer.items = flagged.map { DrawerItem(it, snippet(s.text, it.start, it.end), listOfNotNull(suggestions.candidate(it))) }
        drawer.focusedKey = flagged[startPage(flagged, s.selectionStart)].norm
        drawer.banner = bannerFor(r, failure)
        drawer.stop = SheetStop.PEEK
        drawer.heightPx = drawer.peekPx.toFloat()
        sheet = openSheet()
        loadSuggestions()
    }

    private fun openSheet(): Window {
        var from = 0f
        val frame = SheetFrame(
            service,
            sheetHeight = { drawer.heightPx },
            expanded = { drawer.stop == SheetStop.EXPANDED },
            listCanScrollUp = { listState.canScrollBackward },
            onDragStart = {
                from = drawer.heightPx
                // The window takes the whole screen while the sheet follows the finger.
                drawer.fullWindow = true
                layoutSheet()
            },
            onDrag = { dy -> drawer.heightPx = (from - dy).coerceIn(0f, drawer.expandedPx.toFloat()) },
            onDragEnd = ::settle,
            onOutside = ::closeDrawer,
        )
        val p = layout(WindowManager.LayoutParams.MATCH_PARENT, drawer.heightPx.roundToInt(),
            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH).apply { gravity = Gravity.BOTTOM }
        return open(frame, p) { ReviewDrawer(drawer, listState, this@OverlayController) }
    }

    /** The sheet's window: the whole screen in full-window mode, else just the sheet. */
    private fun layoutSheet() {
        val w = sheet ?: return
        w.params.height = if (drawer.fullWindow) WindowManager.LayoutParams.MATCH_PARENT else drawer.heightPx.roundToInt()
        wm.updateViewLayout(w.frame, w.params)
    }

    /** Settles a released sheet: a fling goes one stop on, otherwise the nearest stop wins. */
    private fun settle(velocity: Float) {
        val h = drawer.heightPx
        val stops = listOf(SheetStop.CLOSED to 0, SheetStop.PEEK to drawer.peekPx, SheetStop.EXPANDED to drawer.expandedPx)
        val stop = when {
            velocity < -FLING_PX_S -> stops.firstOrNull { it.second > h }?.first ?: SheetStop.EXPANDED
            velocity > FLING_PX_S -> stops.lastOrNull { it.second < h }?.first ?: SheetStop.CLOSED
            else -> stops.minBy { abs(it.second - h) }.first
        }
        when (stop) {
            SheetStop.CLOSED -> closeDrawer()
            SheetStop.PEEK -> collapse()
            SheetStop.EXPANDED -> expand()
        }
    }

    /** Fetches alternatives for every item not yet applied. */
    private fun loadSuggestions() {
        val wanted = drawer.items.filter { it.applied == null }.map { it.flagged }
        if (wanted.isEmpty()) return
        drawer.loading = true
        drawer.failed = false
        suggestJob?.cancel()
        suggestJob = scope?.launch {
            val got = suggestions.alternativesDetailed(wanted)
            drawer.loading = false
            drawer.failed = got.failure != null
            drawer.items = drawer.items.map { item -> got.alternatives[item.key]?.let { item.copy(suggestions = it) } ?: item }
        }
    }

    /** The drawer's banner for a result: paused by the server, or a failed check. */
    private fun bannerFor(r: CheckResult, failure: FailureKind?): DrawerBanner? = when {
        r.pause != null -> DrawerBanner.PAUSED
        failure != null -> DrawerBanner.OFFLINE
        else -> null
    }

    override fun accept(key: String, replacement: String) {
        val item = drawer.items.firstOrNull { it.key == key } ?: return
        val s = snapshot ?: return
        val fix = restoreCase(item.word, replacement)
        drawer.writing = true
        scope?.launch {
            val done = withContext(Dispatchers.IO) { write(s, item.flagged.start, item.word, fix) }
            drawer.writing = false
            if (!done.written) {
                val note = if ((done as? WriteResult.Failed)?.reason == WriteResult.REJECTED) ItemNote.REJECTED else ItemNote.STALE
                drawer.items = drawer.items.map { if (it.key == key) it.copy(note = note) else it }
                return@launch
            }
            applied()
            val index = drawer.items.indexOfFirst { it.key == key }
            val next = drawer.items.drop(index + 1).firstOrNull { it.applied == null }
            val fixed = item.copy(applied = fix, next = next?.word)
            drawer.items = shifted(drawer.items, key, Range(item.flagged.start, item.flagged.end), fix)
                .map { if (it.key == key) fixed else it }
            // Undo is offered only when the field holds exactly what was written.
            if (done == WriteResult.Ok) drawer.toast = DrawerToast(item.word, fixed, index) else drawer.banner = DrawerBanner.UNDO_NOTICE
            drawer.focusedKey = next?.key
            drawer.allClear = drawer.remaining == 0
            onNewSnapshot()
        }
    }

    override fun dismiss(key: String) {
        val item = drawer.items.firstOrNull { it.key == key } ?: return
        words.ignoreOnce(item.word)
        drop(key)
        onNewSnapshot()
    }

    override fun addToDictionary(key: String) {
        val index = drawer.items.indexOfFirst { it.key == key }
        if (index < 0) return
        val item = drawer.items[index]
        words.addToDictionary(item.word)
        drop(key)
        drawer.toast = DrawerToast(item.word, item, index)
        onNewSnapshot()
    }

    /** Takes an item out of the list, moving the focus on to the next open one. */
    private fun drop(key: String) {
        val index = drawer.items.indexOfFirst { it.key == key }
        drawer.items = drawer.items.filter { it.key != key }
        if (drawer.focusedKey == key) {
            drawer.focusedKey = (drawer.items.drop(index) + drawer.items.take(index)).firstOrNull { it.applied == null }?.key
        }
        drawer.allClear = drawer.remaining == 0
    }

    override fun focus(key: String) {
        drawer.focusedKey = key
    }

    /** Undoes the toast's step: the replaced word goes back, or the added word leaves the dictionary. */
    override fun undoToast() {
        val t = drawer.toast ?: return
        drawer.toast = null
        val fix = t.item.applied
        if (fix == null) {
            words.removeFromDictionary(t.word)
            drawer.items = drawer.items.toMutableList().also { it.add(t.index.coerceIn(0, it.size), t.item) }
            drawer.focusedKey = t.item.key
            drawer.allClear = false
            onNewSnapshot()
            return
        }
        val s = snapshot ?: return
        val start = t.item.flagged.start
        drawer.writing = true
        scope?.launch {
            val done = withContext(Dispatchers.IO) { write(s, start, fix, t.word) }
            drawer.writing = false
            if (!done.written) {
                drawer.banner = DrawerBanner.UNDO_NOTICE
                return@launch
            }
            val back = t.item.copy(applied = null, next = null)
            drawer.items = shifted(drawer.items, back.key, Range(start, start + fix.length), t.word)
                .map { if (it.key == back.key) back else it }
            drawer.focusedKey = back.key
            drawer.allClear = false
            onNewSnapshot()
        }
    }

    override fun retry() = loadSuggestions()

    /** Offline: check again. Paused: the app tells why. The undo notice is only dismissed. */
    override fun bannerAction() {
        when (drawer.banner) {
            DrawerBanner.OFFLINE -> {
                drawer.banner = null
                onNewSnapshot()
                if (drawer.failed) loadSuggestions()
            }
            DrawerBanner.PAUSED -> {
                closeDrawer()
                quick.openApp(AppRoute.HOME)
            }
            DrawerBanner.UNDO_NOTICE -> dismissNotice()
            null -> Unit
        }
    }

    override fun expand() {
        drawer.stop = SheetStop.EXPANDED
        drawer.heightPx = drawer.expandedPx.toFloat()
        drawer.fullWindow = true
        layoutSheet()
    }

    override fun collapse() {
        drawer.stop = SheetStop.PEEK
        drawer.heightPx = drawer.peekPx.toFloat()
        drawer.fullWindow = false
        layoutSheet()
    }

    override fun close() = closeDrawer()

    /** Raises the peek height so the focused item's [px] fit under the header, up to expanded. */
    override fun growPeek(px: Int) {
        val want = (px + this.px(HEADER)).coerceAtMost(drawer.expandedPx)
        if (want <= drawer.peekPx) return
        drawer.peekPx = want
        if (drawer.stop == SheetStop.PEEK) collapse()
    }

    override fun dismissNotice() {
        drawer.banner = null
    }

    // ---- writing into the field ---------------------------------------------

    /**
     * Puts [replacement] over [word] at [start] in the focused field, then keeps the caret where
     * it was relative to the text. The field is read again first: another field, or text that no
     * longer holds [word] there, is STALE. The IME connection writes where one is open (API 33);
     * otherwise the node's set-text action does, and the field is read back: unchanged text means
     * the app REJECTED it, and text that holds the fix but differs elsewhere cannot be undone.
     * Blocking: runs off the main thread.
     */
    private fun write(s: FieldSnapshot, start: Int, word: String, replacement: String): WriteResult {
        val node = service.findFocus(AccessibilityNodeInfo.FOCUS_INPUT) ?: return WriteResult.Failed(WriteResult.NO_FIELD)
        if (node.isPassword) return WriteResult.Failed(WriteResult.PASSWORD)
        if (node.hashCode() != s.nodeKey) return WriteResult.Failed(WriteResult.STALE)
        val text = node.text?.toString().orEmpty()
        val range = findWordAt(text, start)?.takeIf { text.substring(it.start, it.end) == word }
            ?: return WriteResult.Failed(WriteResult.STALE)
        val caret = adjustCaret(node.textSelectionStart, range, replacement)
        val ime = InputMethodAccess.connection(service)
        if (ime != null) {
            ime.setSelection(range.start, range.end)
            ime.commitText(replacement, 1)
            ime.setSelection(caret, caret)
            return WriteResult.Ok
        }
        val after = replaceWord(text, range, replacement)
        val set = Bundle().apply { putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, after) }
        if (!node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, set)) return WriteResult.Failed(WriteResult.REJECTED)
        val selection = Bundle().apply {
            putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT, caret)
            putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT, caret)
        }
        node.performAction(AccessibilityNodeInfo.ACTION_SET_SELECTION, selection)
        node.refresh()
        val now = node.text?.toString().orEmpty()
        return when {
            now == after -> WriteResult.Ok
            now == text -> WriteResult.Failed(WriteResult.REJECTED)
            now.startsWith(replacement, range.start) -> WriteResult.Failed(WriteResult.UNDO_LOST)
            else -> WriteResult.Failed(WriteResult.STALE)
        }
    }

    /** Moves the other items' words by a replacement of [range] with [replacement]. */
    private fun shifted(items: List<DrawerItem>, key: String, range: Range, replacement: String): List<DrawerItem> =
        items.map {
            if (it.key == key) it
            else it.copy(flagged = it.flagged.copy(
                start = adjustCaret(it.flagged.start, range, replacement),
                end = adjustCaret(it.flagged.end, range, replacement),
            ))
        }

    // ---- windows and geometry ------------------------------------------------

    private fun layout(width: Int, height: Int, flags: Int) = WindowManager.LayoutParams(
        width,
        height,
        WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
        // Never focusable, so the field keeps its focus and keyboard.
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or flags,
        PixelFormat.TRANSLUCENT,
    )

    /** Adds a window: [content] in a ComposeView inside [frame], owned by a fresh lifecycle owner. */
    private fun open(frame: FrameLayout, params: WindowManager.LayoutParams, content: @Composable () -> Unit): Window {
        val owner = OverlayLifecycleOwner()
        val view = ComposeView(service).apply { setContent { OverlayTheme { content() } } }
        frame.addView(view)
        owner.install(frame)
        owner.resume()
        wm.addView(frame, params)
        return Window(frame, view, owner, params)
    }

    private fun remove(w: Window?) {
        if (w == null) return
        wm.removeView(w.frame)
        w.view.disposeComposition()
        w.owner.destroy()
    }

    private fun viewport(): Box =
        if (Build.VERSION.SDK_INT >= 30) {
            boundsOf(wm.currentWindowMetrics.bounds)
        } else {
            service.resources.displayMetrics.let { Box(0, 0, it.widthPixels, it.heightPixels) }
        }

    /** System bars and cutout; unknown before API 30. */
    private fun insets(): Edges {
        if (Build.VERSION.SDK_INT < 30) return Edges.NONE
        val i = wm.currentWindowMetrics.windowInsets
            .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout())
        return Edges(i.left, i.top, i.right, i.bottom)
    }

    /** How far an open keyboard reaches up from the bottom of the screen. */
    private fun keyboardInset(): Int = keyboard?.let { (viewport().bottom - it.top).coerceAtLeast(0) } ?: 0

    /** The pill as placed: its measured size, or the collapsed disc before it is measured. */
    private fun metrics(): AnchorMetrics {
        val size = px(OverlayDims.tinyTouch)
        return AnchorMetrics(
            size = size,
            gap = px(OverlayDims.space2),
            edge = px(OverlayDims.space2),
            width = if (pillW > 0) pillW else size,
            height = if (pillH > 0) pillH else size,
        )
    }

    private fun px(dp: Dp): Int = (dp.value * service.resources.displayMetrics.density).roundToInt()

    private fun boundsOf(r: Rect) = Box(r.left, r.top, r.right, r.bottom)

    private fun boundsOf(w: AccessibilityWindowInfo) = boundsOf(Rect().also(w::getBoundsInScreen))

    companion object {
        /** Set once the first-appearance hint has shown. */
        const val KEY_HINT_SHOWN = "pill.hintShown"
        private const val TIP_MS = 3_000L
        private const val APPLIED_MS = 1_500L
        private const val SKIP_MS = 4_000L
        /** Peek and expanded drawer heights, as fractions of the screen. */
        private const val PEEK = 0.4f
        private const val EXPANDED = 0.9f
        /** Release speed, px/s, above which the sheet goes on to the next stop. */
        private const val FLING_PX_S = 1_000f
        /** Room kept for a popup beside the pill. */
        private val POPUP = 120.dp
        /** The drop target's window edge, its gap above the bottom and the armed radius. */
        private val TARGET = 72.dp
        private val TARGET_MARGIN = 32.dp
        private val TARGET_RADIUS = 48.dp
        /** The sheet's handle and title row, above the items. */
        private val HEADER = SheetFrame.HEADER_ZONE_DP.dp
    }
}
