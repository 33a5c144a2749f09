package org.cyretia.android.ui

import android.accessibilityservice.AccessibilityServiceInfo
import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.Settings
import android.view.ViewGroup
import android.view.accessibility.AccessibilityManager
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.security.Security
import org.cyretia.android.BASE_URL_PROPERTY
import org.cyretia.android.a11y.ServiceEnabled
import org.cyretia.android.onboarding.ConsentStore
import org.cyretia.stubs.keystore.AndroidKeyStoreProvider
import org.cyretia.stubs.server.CheckServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The check server stand-in, named to the app before its first client is built: first touched in
 * @BeforeClass of a class run with @ConscryptMode(OFF), so the app reaches it with the JDK's TLS.
 */
val checkServer: CheckServer by lazy {
    CheckServer().also {
        it.trustThisServer()
        System.setProperty(BASE_URL_PROPERTY, it.baseUrl)
    }
}

/** The app set up as a user who agreed and whose service runs, and the main screen it opens. */
fun launchMain(intent: Intent = Intent(Intent.ACTION_MAIN), ready: Boolean = true): Screen {
    if (Security.getProvider(AndroidKeyStoreProvider.NAME) == null) Security.addProvider(AndroidKeyStoreProvider())
    val app = RuntimeEnvironment.getApplication()
    if (ready) {
        ConsentStore.of(app).accept()
        Settings.Secure.putString(
            app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ServiceEnabled.component(app).flattenToString(),
        )
        val info = AccessibilityServiceInfo().apply { componentName = ServiceEnabled.component(app) }
        shadowOf(app.getSystemService(AccessibilityManager::class.java)).setEnabledAccessibilityServiceList(listOf(info))
    }
    val net = app.getSystemService(ConnectivityManager::class.java)!!
    shadowOf(net).setNetworkCapabilities(
        net.activeNetwork,
        ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) },
    )
    return Screen(Robolectric.buildActivity(MainActivity::class.java, intent.setClass(app, MainActivity::class.java)).setup())
}

/** Finds what the composed screen shows by its text and clicks it, as a user would. */
class Screen(val controller: ActivityController<out Activity>) {
    /** The activity showing now; a recreation replaces it. */
    val activity: Activity get() = controller.get()

    /** A string of the app, in the activity's language. */
    fun str(id: Int, vararg args: Any): String = activity.getString(id, *args)

    val view: ComposeView get() = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ComposeView

    private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

    private fun SemanticsNode.words(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    fun nodes(): List<SemanticsNode> = view.semanticsOwners.flatMap { it.unmergedRootSemanticsNode.all() }

    fun texts(): List<String> = nodes().flatMap { it.words() }

    fun has(text: String): Boolean = texts().any { text in it }

    fun has(id: Int): Boolean = has(str(id))

    fun node(text: String): SemanticsNode =
        nodes().lastOrNull { n -> n.words().any { text in it } } ?: error("\"$text\" not shown; shown: ${texts()}")

    /** Taps the centre of the node showing [text], then lets the app run. */
    fun click(text: String) {
        val at = node(text).boundsInRoot.center
        view.click(at.x, at.y)
        settle()
    }

    fun click(id: Int) = click(str(id))

    /** Types [value] into the field showing [text]. */
    fun type(text: String, value: String) {
        val field = nodes().lastOrNull { n -> SemanticsActions.SetText in n.config && n.words().any { text in it } }
            ?: error("no field \"$text\"; shown: ${texts()}")
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        settle()
    }

    /** Runs the main looper, frames and background work until [done], for up to [ms] ms. */
    fun settle(ms: Long = 400, done: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + ms
        do {
            shadowOf(Looper.getMainLooper()).idle()
            view.advance(50)
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
    }

    fun waitFor(id: Int) = waitFor(str(id))

    /** Waits until [text] shows, then lets what brought it in (a sheet sliding up) come to rest. */
    fun waitFor(text: String, ms: Long = 5_000) {
        settle(ms) { has(text) }
        check(has(text)) { "\"$text\" not shown; shown: ${texts()}" }
        settle()
    }
}
