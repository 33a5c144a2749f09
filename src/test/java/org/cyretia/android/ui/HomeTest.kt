/*
 * Launches MainActivity against the CheckServer stub to check home's behaviour. This covers the
 * quick pause, resume and master switch, and the update and message cards driven by the server
 * config. It also covers where home sends a user who has not agreed or whose service is off, and
 * the screens opened by notice routes. Finally it checks, without any UI, the order homeState
 * picks hero states in. The server starts once for the class, and its config is reset before each
 * test so a custom config does not carry over. Pause state, update prompts and dismissals are read
 * from the settings preferences.
 */
package org.cyretia.android.ui

import android.content.Intent
import android.provider.Settings
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import org.cyretia.android.R
import org.cyretia.android.health.HealthState
import org.cyretia.android.net.RemoteConfig
import org.cyretia.android.onboarding.ConsentState
import org.cyretia.android.onboarding.ConsentStore
import org.cyretia.android.onboarding.OnboardingActivity
import org.cyretia.android.onboarding.OnboardingNavigator
import org.cyretia.android.policy.PauseController
import org.cyretia.android.ui.app.AppIntents
import org.cyretia.android.ui.app.AppRoute
import org.cyretia.android.ui.settings.settingsPrefs
import org.cyretia.stubs.server.CheckServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode

/** Home, from the launcher start; and the order its hero's states are chosen in. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w400dp-h1200dp-mdpi")
class HomeTest {
    companion object {
        @BeforeClass @JvmStatic
        fun startServer() {
            checkServer
        }
    }

    /**
     * Restores the default config before each test, undoing any config an earlier test set.
     */
    @Before
    fun plainConfig() {
        checkServer.settings.config = CheckServer.Settings().config
    }

    private val prefs = RuntimeEnvironment.getApplication().settingsPrefs()

    @Test
    fun homePausesForAnHourResumesAndTurnsCheckingOff() {
        val s = launchMain()
        s.waitFor(R.string.home_on_title)
        val before = System.currentTimeMillis()
        s.click(R.string.home_quick_pause)
        s.waitFor(R.string.home_paused_title)
        val until = PauseController.state(prefs).untilMs
        // The deadline must fall one hour after the tap, between the time read before the click
        // and the time now.
        assertTrue(until in before + 3_600_000L..System.currentTimeMillis() + 3_600_000L)
        s.click(R.string.home_resume)
        s.waitFor(R.string.home_on_title)
        assertFalse(PauseController(prefs).isPaused(System.currentTimeMillis()))
        // The master switch turns checking off for good: the forever body shows, and no resume
        // button is offered.
        s.click(R.string.settings_master_switch)
        s.waitFor(R.string.home_paused_body_forever)
        assertTrue(PauseController(prefs).isOffEverywhere())
        assertFalse(s.has(R.string.home_resume))
    }

    @Test
    fun homeShowsTheConfigsCardsUntilDismissed() {
        // The config turns checking on, names 1.2.0 as the latest version and carries message
        // "m1". Both become cards on home.
        checkServer.settings.config = buildJsonObject {
            put("checking_enabled", true)
            put("latest_version", "1.2.0")
            putJsonObject("message") { put("id", "m1"); put("text", "Nagaa, news from the server") }
        }
        // The update sheet for 1.2.0 was offered once already.
        prefs.edit().putString(RemoteConfig.PROMPTED_KEY, "1.2.0").commit()
        val s = launchMain()
        s.waitFor("Nagaa, news from the server")
        val card = s.str(R.string.home_update_available, "1.2.0")
        assertTrue(s.has(card))
        // Each OK dismisses one card. Which card goes first is not fixed, so only the count left
        // is checked.
        s.click(s.str(R.string.drawer_ok))
        assertEquals(1, listOf(card, "Nagaa, news from the server").count { s.has(it) })
        s.click(s.str(R.string.drawer_ok))
        assertFalse(s.has(card) || s.has("Nagaa, news from the server"))
        // Both dismissals are stored: the version under LATEST_DISMISSED_KEY and the message id
        // within MSG_DISMISSED_KEY.
        assertEquals("1.2.0", prefs.getString(RemoteConfig.LATEST_DISMISSED_KEY, null))
        assertTrue(prefs.getString(RemoteConfig.MSG_DISMISSED_KEY, "")!!.contains("m1"))
    }

    @Test
    fun homeSendsAnUnagreedOrOffUserToTheirFix() {
        val app = RuntimeEnvironment.getApplication()
        // Backed out of onboarding before agreeing: its exit (no launcher action) opens home, which
        // asks for the agreement and opens the disclosure.
        val s = launchMain(Intent(), ready = false)
        // Home stays open instead of handing off, and shows the agreement card.
        assertFalse(s.activity.isFinishing)
        s.waitFor(R.string.home_agree_title)
        s.click(R.string.consent_review)
        val review = shadowOf(s.activity).nextStartedActivity
        assertEquals(OnboardingActivity::class.java.name, review.component!!.className)
        // The review button opens onboarding straight at the PRIVACY step.
        assertEquals("PRIVACY", review.getStringExtra(OnboardingActivity.EXTRA_STEP))
        // Agreed, but the service is off and its setup put off: home opens the accessibility settings.
        ConsentStore.of(app).accept()
        OnboardingNavigator.setSetupDeferred(app, true)
        val off = launchMain(ready = false)
        off.waitFor(R.string.home_off_disabled_body)
        off.click(R.string.home_turn_on)
        // With consent in place but the service off, turning it on opens the system accessibility
        // settings.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(off.activity).nextStartedActivity.action)
    }

    @Test
    fun aNoticesRouteOpensItsScreen() {
        val s = launchMain(AppIntents.open(RuntimeEnvironment.getApplication(), AppRoute.SETTINGS))
        s.waitFor(R.string.settings_blocked_title)
        // A new intent to the running activity switches it to the dictionary screen.
        s.controller.newIntent(AppIntents.open(s.activity, AppRoute.DICTIONARY))
        s.waitFor(R.string.set_dict_empty_import)
    }

    @Test
    fun heroStatePriority() {
        // Pending or outdated consent beats everything, and an update comes next, even over a
        // disabled service. The service being stopped or disabled beats any pause or limit. After
        // that come the server pause, then the usage limit, then the user's pause, and ON only
        // when nothing else holds.
        assertEquals(HomeState.AGREE_FIRST, homeState(ConsentState.PENDING, HealthState.DISABLED, paused = true, update = true))
        assertEquals(HomeState.AGREE_AGAIN, homeState(ConsentState.OUTDATED, HealthState.RUNNING, paused = false))
        assertEquals(HomeState.UPDATE, homeState(ConsentState.OK, HealthState.DISABLED, paused = false, update = true))
        assertEquals(HomeState.OFF_STOPPED, homeState(ConsentState.OK, HealthState.ENABLED_NOT_BOUND, paused = true, serverPaused = true))
        assertEquals(HomeState.OFF_DISABLED, homeState(ConsentState.OK, HealthState.DISABLED, paused = false, limited = true))
        assertEquals(HomeState.SERVER_PAUSED, homeState(ConsentState.OK, HealthState.RUNNING, paused = true, limited = true, serverPaused = true))
        assertEquals(HomeState.LIMIT, homeState(ConsentState.OK, HealthState.RUNNING, paused = true, limited = true))
        assertEquals(HomeState.PAUSED, homeState(ConsentState.OK, HealthState.RUNNING, paused = true))
        assertEquals(HomeState.ON, homeState(ConsentState.OK, HealthState.RUNNING, paused = false))
    }
}
