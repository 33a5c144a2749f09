package org.cyretia.android.a11y

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.IAccessibilityServiceClient
import android.accessibilityservice.IAccessibilityServiceConnection
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Binder
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.view.MotionEvent
import android.view.ViewGroup
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import android.view.accessibility.IAccessibilityInteractionConnectionCallback
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import java.lang.reflect.Proxy
import java.time.Duration
import org.cyretia.android.BASE_URL_PROPERTY
import org.cyretia.android.CyreTiaApplication
import org.cyretia.android.onboarding.ConsentStore
import org.cyretia.stubs.server.CheckServer
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * The device the service runs on: the app started from its manifest with consent given, the
 * service bound and connected as Android does it, and one focused text field of another app
 * ([pkg]) holding [text] with the caret at [caret]. The field takes set-text and set-selection
 * actions like an EditText (see [writes]).
 */
internal class Phone(@Volatile var text: String, @Volatile var caret: Int = text.length, var pkg: String = "com.example.chat") {
    val app = RuntimeEnvironment.getApplication() as CyreTiaApplication
    /** Where the field is on the 360 x 800 px screen of the tests' @Config. */
    val bounds = Rect(16, 500, 344, 560)
    /** What the app makes of a set-text action: the text the field then holds, or null to refuse it. */
    var writes: (String) -> String? = { it }
    private val service: OromoAccessibilityService

    init {
        ConsentStore.of(app).accept()
        online(true)
        service = Robolectric.buildService(OromoAccessibilityService::class.java).create().get()
        val client = IAccessibilityServiceClient.Stub.asInterface(service.onBind(Intent(AccessibilityService.SERVICE_INTERFACE)))
        client.init(connection(), 7, Binder())
        idle()
    }

    /** The device's network: validated internet, or none. */
    fun online(on: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        if (on) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** The field as the app's accessibility node reports it now. */
    private fun node(): AccessibilityNodeInfo = AccessibilityNodeInfo.obtain().also { n ->
        n.packageName = pkg
        n.className = "android.widget.EditText"
        n.inputType = InputType.TYPE_CLASS_TEXT
        n.isEditable = true
        n.isFocusable = true
        n.isFocused = true
        n.text = text
        n.setTextSelection(caret, caret)
        n.setBoundsInScreen(bounds)
        shadowOf(n).setOnPerformActionListener { action, args ->
            when (action) {
                AccessibilityNodeInfo.ACTION_SET_TEXT ->
                    writes(args.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE).toString())?.also {
                        text = it
                        // What a refresh of the node then reads.
                        n.setSealed(false)
                        n.text = it
                    } != null
                AccessibilityNodeInfo.ACTION_SET_SELECTION -> {
                    caret = args.getInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT)
                    true
                }
                else -> false
            }
        }
    }

    /** The field sends [type], as the app does when it is focused or typed in. */
    fun send(type: Int = AccessibilityEvent.TYPE_VIEW_FOCUSED) {
        val event = AccessibilityEvent.obtain(type).also { it.packageName = pkg }
        shadowOf(event).setSourceNode(node())
        service.onAccessibilityEvent(event)
    }

    /** The apps' windows the system lists, by id; the field's node is in window -1. */
    fun systemWindows(vararg ids: Int) =
        shadowOf(service).setWindows(ids.map { id -> AccessibilityWindowInfo.obtain().also { shadowOf(it).setId(id) } })

    /** Lets [ms] of device time pass, running what falls due on the main thread. */
    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Lets [ms] of device time pass and the reads and checks it set off on other threads finish. */
    fun pass(ms: Long) {
        idle(ms)
        Thread.sleep(300)
        idle()
    }

    /** Lets device time pass in small steps until [done], as reads and checks finish on their threads. */
    fun until(what: String, limitMs: Long = 5_000, done: () -> Boolean) {
        var t = 0L
        while (!done()) {
            if (t > limitMs) fail("never: $what; field $text caret $caret; on screen: ${windows.map { w -> w.nodes().map { it.labels() }.filter { it.isNotEmpty() } }}")
            idle(20)
            Thread.sleep(20)
            t += 20
        }
    }

    /** The overlay's windows, in the order they were added: the pill's first, then the drop target or the drawer. */
    val frames: List<ViewGroup>
        get() = Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(Context.WINDOW_SERVICE)).views.map { it as ViewGroup }

    val windows: List<ComposeView> get() = frames.map { it.getChildAt(0) as ComposeView }

    /** Where the window manager has the pill: its gravity and offsets. */
    val pillAt: Triple<Int, Int, Int>
        get() = (frames.first().layoutParams as WindowManager.LayoutParams).let { Triple(it.gravity, it.x, it.y) }

    /** A finger on the pill's window at ([x], [y]) on the screen. */
    fun touch(action: Int, x: Float, y: Float) {
        frames.first().dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0))
        idle()
    }

    /** The overlay window showing [label], if one does. */
    fun window(label: String): ComposeView? = windows.firstOrNull { w -> w.nodes().any { label in it.labels() } }

    fun sees(label: String) = window(label) != null

    /** Taps what is labelled [label], in [within] or wherever it shows, once it shows. */
    fun tap(label: String, within: ComposeView? = null) {
        fun find() = (within?.let(::listOf) ?: windows)
            .firstNotNullOfOrNull { w -> w.nodes().firstOrNull { label in it.labels() }?.let { w to it } }
        until("$label to tap") { find() != null }
        // Motion first settles, as under a finger that waits for what it aims at.
        repeat(25) { idle(16); find() }
        val (w, n) = find()!!
        w.click(n.boundsInRoot.center.x, n.boundsInRoot.center.y)
        idle()
    }

    /** Holds what is labelled [label], as a screen reader's long-press action does. */
    fun longPress(label: String) {
        window(label)!!.nodes().first { label in it.labels() }.config[SemanticsActions.OnLongClick].action!!()
        idle()
    }

    /** The window's semantics nodes, as its frame at the device's time shows them. */
    private fun ComposeView.nodes(): List<SemanticsNode> {
        frame(maxOf(frameTimeNanos, SystemClock.uptimeMillis() * 1_000_000))
        fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }
        return semanticsOwners.flatMap { it.unmergedRootSemanticsNode.all() }
    }

    private fun SemanticsNode.labels(): String =
        (config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().map { it.text } +
            config.getOrElseNullable(SemanticsProperties.ContentDescription) { null }.orEmpty()).joinToString("|")

    /** The system's side of the binding: it answers the service's input-focus look-ups with the field. */
    private fun connection(): IAccessibilityServiceConnection =
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IAccessibilityServiceConnection::class.java)) { _, m, args ->
            if (m.name == "findFocus") {
                (args[4] as IAccessibilityInteractionConnectionCallback).setFindAccessibilityNodeInfoResult(node(), args[3] as Int)
                arrayOf(pkg)
            } else if (m.returnType.isPrimitive && m.returnType != Void.TYPE) {
                java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(m.returnType, 1), 0)
            } else {
                null
            }
        } as IAccessibilityServiceConnection

    companion object {
        /**
         * The check server stand-in, started once for the test JVM before the app builds its first
         * client (touch it from @BeforeClass). Its TLS needs the JDK's provider: test classes run
         * with @ConscryptMode(OFF), as Robolectric's Conscrypt client has the handshake reset.
         */
        val server: CheckServer by lazy {
            CheckServer().also {
                it.trustThisServer()
                System.setProperty(BASE_URL_PROPERTY, it.baseUrl)
            }
        }
    }
}
