package org.cyretia.android.a11y

import android.net.ConnectivityManager
import android.view.accessibility.AccessibilityEvent
import org.cyretia.android.log.AppLog
import org.cyretia.android.net.PauseKind
import org.cyretia.android.net.RemoteConfig
import org.cyretia.android.policy.UsageStore
import org.cyretia.android.ui.settings.settingsPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.cyretia.stubs.server.CheckServer
import org.junit.After
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h800dp-mdpi")
class CheckFieldTest {

    companion object {
        @BeforeClass @JvmStatic
        fun server() {
            Phone.server
        }
    }

    @Test
    fun fieldWordsAreCheckedAndThePillShowsTheIssues() {
        val phone = Phone("Akkam jirta? Nagga bareda.")
        phone.send()
        phone.until("two issues") { phone.sees("2 words to check") }
        // Typing on, the words already checked come from the cache.
        val calls = Phone.server.callers.size
        phone.text = "Akkam jirta? Nagga bareda jirta."
        phone.send(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED)
        phone.pass(1_000)
        assertTrue(phone.sees("2 words to check"))
        assertEquals(calls, Phone.server.callers.size)
    }

    @Test
    fun thePillLeavesWithTheFieldsWindowAndReturnsWithIt() {
        val phone = Phone("Akkam jirta? Nagga bareda.")
        phone.systemWindows(-1)
        phone.send()
        phone.until("two issues") { phone.sees("2 words to check") }
        phone.systemWindows(9)
        phone.pkg = "com.cbe.superapp"
        phone.send(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
        phone.send(AccessibilityEvent.TYPE_WINDOWS_CHANGED)
        phone.send()
        phone.pass(1_000)
        assertTrue(phone.frames.isEmpty())
        phone.systemWindows(-1)
        phone.pkg = "com.example.chat"
        phone.send(AccessibilityEvent.TYPE_WINDOWS_CHANGED)
        phone.send()
        phone.until("back in the chat") { phone.sees("2 words to check") }
    }

    @Test
    fun aFailedCheckIsRetriedWithBackOffAndAtOnceWhenTheNetworkReturns() {
        val server = Phone.server
        server.settings.unavailable = true
        val phone = Phone("Akkam jirta? Nagga bareda.")
        AppLog.clear()
        fun checks() = AppLog.snapshot().lines().count { "check failed" in it }
        phone.send()
        phone.until("server error") { phone.sees("The server isn't responding") }
        // Again 5 s on, then 10 s after that.
        phone.pass(4_800)
        assertEquals(1, checks())
        phone.until("first retry") { checks() == 2 }
        phone.pass(9_500)
        assertEquals(2, checks())
        phone.until("second retry") { checks() == 3 }

        // Offline, the next check fails for want of a network, and is sent again once one is back.
        phone.online(false)
        phone.send(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED)
        phone.until("no internet") { phone.sees("No internet connection") }
        server.settings.unavailable = false
        phone.online(true)
        val cm = phone.app.getSystemService(ConnectivityManager::class.java)!!
        val validated = cm.getNetworkCapabilities(cm.activeNetwork)!!
        shadowOf(cm).networkCallbacks.forEach {
            it.onLost(cm.activeNetwork!!)
            it.onCapabilitiesChanged(cm.activeNetwork!!, validated)
        }
        phone.until("checked", limitMs = 3_000) { phone.sees("2 words to check") }
    }

    @Test
    fun anOldVersionPausesThePill() {
        val phone = pausedBy { minVersion = "99" }
        assertEquals(PauseKind.UPDATE, RemoteConfig.pause(phone.app.settingsPrefs(), System.currentTimeMillis())?.kind)
    }

    @Test
    fun theRateLimitPausesThePillWithoutRetries() {
        val phone = pausedBy { limitMinute = 0 }
        val calls = Phone.server.callers.size
        phone.pass(10_000)
        phone.send(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED)
        phone.pass(1_000)
        assertEquals(calls, Phone.server.callers.size)
    }

    @Test
    fun theDailyLimitPausesThePillAndIsRecorded() {
        val phone = pausedBy { limitDay = 0 }
        assertEquals(false, UsageStore.limitReached(phone.app.settingsPrefs())?.monthly)
    }

    /** A field checked while the server answers as [settings] make it. */
    private fun pausedBy(settings: CheckServer.Settings.() -> Unit): Phone {
        Phone.server.settings.settings()
        val phone = Phone("Akkam jirta? Nagga bareda.")
        phone.send()
        phone.until("paused") { phone.sees("Checking is paused") }
        return phone
    }

    @After
    fun serverAsNew() = Phone.server.settings.run {
        minVersion = null
        limitMinute = null
        limitDay = null
        unavailable = false
    }
}
