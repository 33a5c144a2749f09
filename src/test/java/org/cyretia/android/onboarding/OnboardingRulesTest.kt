/*
 * Checks the onboarding rules under Robolectric. These cover which route OnboardingNavigator picks
 * from stored consent, deferrals and service state, and how OnboardingFlow saves and restores its
 * step stack. They also cover what the privacy and turn-on screens do on each button, and how
 * InstallPath classifies an installer lookup. Consent lives in one SharedPreferences file, opened
 * here by ConsentStore.PREFS_NAME, and each test writes the consent it needs before routing or
 * launching. The open helper launches the activity with the same intent the navigator would send,
 * then settles the screen before any click or assertion.
 */
package org.cyretia.android.onboarding

import android.Manifest
import android.content.Context
import android.provider.Settings
import org.cyretia.android.R
import org.cyretia.android.a11y.ServiceEnabled
import org.cyretia.android.health.HealthNotifier
import org.cyretia.android.onboarding.OnboardingRoute.ACCESSIBILITY_SETUP
import org.cyretia.android.onboarding.OnboardingRoute.DISCLOSURE
import org.cyretia.android.onboarding.OnboardingRoute.MAIN
import org.cyretia.android.onboarding.OnboardingRoute.WELCOME
import org.cyretia.android.onboarding.OnboardingStep.PRIVACY
import org.cyretia.android.onboarding.OnboardingStep.READY
import org.cyretia.android.onboarding.OnboardingStep.TURN_ON
import org.cyretia.android.policy.UsageStore
import org.cyretia.android.ui.MainActivity
import org.cyretia.android.ui.Screen
import org.cyretia.android.ui.settings.settingsPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The rules the onboarding jobs rest on: routing, the step stack, deferrals and their exits. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class OnboardingRulesTest {

    /**
     * Robolectric sets up a new application for each test, so these preferences and the shadow's
     * recorded intents start empty in every test.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The consent file that ConsentStore reads and writes. The route helper in the first test
     * clears it before each case.
     */
    private val prefs = app.getSharedPreferences(ConsentStore.PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Grants HIDE_OVERLAY_WINDOWS on the shadow application before each test, so the activities
     * launched here see the permission as held.
     */
    @Before
    fun install() = shadowOf(app).grantPermissions(Manifest.permission.HIDE_OVERLAY_WINDOWS)

    /**
     * Adds EXTRA_STEP only when a step name is given, such as "TRY_IT", which then stands in front
     * of the route's own first step. setup() drives the activity to resumed, and settle() runs
     * before the screen is handed back.
     */
    private fun open(route: OnboardingRoute, step: String? = null): Screen {
        val intent = OnboardingNavigator.intentFor(app, route)
        step?.let { intent.putExtra(OnboardingActivity.EXTRA_STEP, it) }
        return Screen(Robolectric.buildActivity(OnboardingActivity::class.java, intent).setup()).apply { settle() }
    }

    /**
     * True only when the activity is finishing and the next activity it started is MainActivity.
     * nextStartedActivity takes the recorded intent off the shadow's queue, so each screen can be
     * checked this way once.
     */
    private fun Screen.leftForMain() = activity.isFinishing &&
        shadowOf(activity).nextStartedActivity?.component?.className == MainActivity::class.java.name

    @Test
    fun routeTakesTheFirstMatchingGateAndSpendsTheSetupDeferOnceTheServiceIsSeenOn() {
        // Set only by the clear-setup-deferral callback, so the test can see when route() spends
        // the deferral.
        var cleared = false
        // Clears the file and, unless stored is NO_CONSENT, accepts at that version, so every case
        // starts from just the state given. A deferredAt of 0 stands for no consent deferral.
        fun route(stored: Int, on: Boolean = false, setupDeferred: Boolean = false, deferredAt: Int = 0): OnboardingRoute {
            prefs.edit().clear().commit()
            if (stored != NO_CONSENT) ConsentStore(prefs, stored).accept()
            return OnboardingNavigator(ConsentStore(prefs), { on }, { setupDeferred }, { cleared = true },
                { deferredAt != 0 }, { deferredAt }).route()
        }
        val current = ConsentStore.CURRENT_VERSION
        assertEquals(WELCOME, route(NO_CONSENT))
        // With no consent at all, any recorded deferral leads to MAIN, even one taken at an older
        // version.
        assertEquals(MAIN, route(NO_CONSENT, deferredAt = current - 1))
        // Consent stored at version 2, older than current, asks again through DISCLOSURE.
        assertEquals(DISCLOSURE, route(2))
        // A deferral taken at the current version holds the disclosure back, while one from an
        // older version (the next case) does not.
        assertEquals(MAIN, route(2, deferredAt = current))
        assertEquals(DISCLOSURE, route(2, deferredAt = current - 1))
        // Current consent with the service off and no setup deferral goes to ACCESSIBILITY_SETUP.
        assertEquals(ACCESSIBILITY_SETUP, route(current))
        // A setup deferral reaches MAIN while the service is off, without calling the clear
        // callback.
        assertEquals(MAIN, route(current, setupDeferred = true))
        assertFalse(cleared)
        // With the service also on, MAIN is reached and the clear callback runs, so the setup
        // deferral is spent.
        assertEquals(MAIN, route(current, on = true, setupDeferred = true))
        assertTrue(cleared)
    }

    @Test
    fun notNowOnPrivacyOrTurnOnLeavesAndTheNextLaunchGoesToTheMainScreens() {
        ConsentStore(prefs, 2).accept()
        val privacy = open(DISCLOSURE)
        privacy.click(R.string.disclosure_not_now)
        assertTrue(privacy.leftForMain())
        assertEquals(MAIN, OnboardingNavigator.of(app).route())

        // Accepting through ConsentStore.of(app) moves consent to the current version, so the
        // route tested next is the turn-on step rather than the disclosure.
        ConsentStore.of(app).accept()
        val turnOn = open(ACCESSIBILITY_SETUP)
        turnOn.click(R.string.disclosure_not_now)
        assertTrue(turnOn.leftForMain())
        assertEquals(MAIN, OnboardingNavigator.of(app).route())
    }

    @Test
    fun flowKeepsItsOriginThroughSaveAndRestoreAndNamesTheStepAfterEachExit() {
        val flow = OnboardingFlow(listOf(OnboardingStep.WELCOME))
        flow.push(PRIVACY)
        // replace swaps only the top step, so after a push and a replace the stack is WELCOME then
        // TURN_ON, and save/restore keeps that order.
        flow.replace(TURN_ON)
        val restored = OnboardingFlow.restore(flow.save())!!
        assertEquals(listOf(OnboardingStep.WELCOME, TURN_ON), restored.stack)
        restored.restart(READY)
        // This flow began at WELCOME and still reports firstRun after restart(READY). A restored
        // stack of only READY reports false.
        assertTrue(restored.firstRun)
        // back() returns false right after restart, so there is no earlier step for back to return
        // to.
        assertFalse(restored.back())
        assertFalse(OnboardingFlow.restore(listOf("READY"))!!.firstRun)
        // A saved list with entries that are not plain step names restores to null rather than to
        // a partial stack.
        assertNull(OnboardingFlow.restore(listOf("@WELCOME", "LATER")))
        // afterAgree gives TURN_ON while the service is off, READY once it is on, and null outside
        // a first run. afterTurnOn likewise gives null outside a first run.
        assertEquals(TURN_ON, OnboardingFlow.afterAgree(serviceOn = false, firstRun = true))
        assertEquals(READY, OnboardingFlow.afterAgree(serviceOn = true, firstRun = true))
        assertNull(OnboardingFlow.afterAgree(serviceOn = true, firstRun = false))
        assertNull(OnboardingFlow.afterTurnOn(firstRun = false))
    }

    @Test
    fun agreeKeepsAProfileMeteredUnderTheCurrentKeysAndLeavesWhenNothingIsLeftToSetUp() {
        ConsentStore(prefs, ConsentStore.METER_KEY_VERSION).accept()
        app.settingsPrefs().edit().putInt(UsageStore.USED_KEY, 7).commit()
        // Writes the app's own service component into ENABLED_ACCESSIBILITY_SERVICES, so the agree
        // path sees the service as on.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ServiceEnabled.component(app).flattenToString())
        val privacy = open(DISCLOSURE)
        privacy.click(R.string.disclosure_agree)
        assertEquals(7, app.settingsPrefs().getInt(UsageStore.USED_KEY, 0))
        assertTrue(privacy.leftForMain())
    }

    @Test
    fun tryItOpensReadyWhereBackStartsTypingWithoutAskingOutsideAFirstRun() {
        val ready = open(WELCOME, step = "TRY_IT")
        val activity = ready.activity as OnboardingActivity
        assertEquals(READY, activity.flow.step)
        // Sends back through onBackPressedDispatcher, so any callback the activity registered
        // there handles it.
        activity.onBackPressedDispatcher.onBackPressed()
        assertNull(shadowOf(ready.activity).lastRequestedPermission)
        assertFalse(HealthNotifier.permissionAsked(app))
        assertTrue(ready.leftForMain())
    }

    @Test
    fun installSourceIsPlayOnlyForThePlayStoreAndUnknownWhenTheQueryFails() {
        assertEquals(InstallPath.PLAY, InstallPath.detectFrom { InstallPath.PLAY_STORE })
        assertEquals(InstallPath.SIDELOAD, InstallPath.detectFrom { null })
        assertEquals(InstallPath.UNKNOWN, InstallPath.detectFrom { error("package gone") })
    }
}
