/*
 * Drives the launcher's MainActivity and the onboarding it opens as a user would, through a Screen
 * driver that clicks, waits for text and settles. launchMain(ready = false) gives a fresh launch,
 * and onboarding builds OnboardingActivity from the intent that launch started. Each test sets its
 * preconditions first, because the step the flow opens on depends on them. With nothing stored it
 * opens on the welcome cards. With an outdated consent it opens on privacy. With an accepted
 * consent and the service off it opens on turning the service on.
 */
package org.cyretia.android.onboarding

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.semantics.SemanticsProperties
import org.cyretia.android.R
import org.cyretia.android.a11y.ServiceEnabled
import org.cyretia.android.health.HealthNotifier
import org.cyretia.android.policy.UsageStore
import org.cyretia.android.ui.MainActivity
import org.cyretia.android.ui.Screen
import org.cyretia.android.ui.launchMain
import org.cyretia.android.ui.settings.AppLanguage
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** Each from the launcher MainActivity through the onboarding it opens. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class OnboardingJobsTest {

    /**
     * Robolectric's application for this test, whose prefs and settings the tests write before
     * opening.
     */
    private val app = RuntimeEnvironment.getApplication()
    /** A normal permission of the manifest, which the installer grants. */
    @Before
    fun install() = shadowOf(app).grantPermissions(Manifest.permission.HIDE_OVERLAY_WINDOWS)

    /**
     * Marks the service as enabled by writing its flattened component into the secure setting the
     * onboarding reads.
     */
    private fun serviceOn() = Settings.Secure.putString(
        app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
        ServiceEnabled.component(app).flattenToString(),
    )

    /** The onboarding the launcher opens, as a user sees it. */
    private fun onboarding(): Pair<ActivityController<OnboardingActivity>, Screen> {
        // A not-ready launch starts the onboarding; its intent, with the step extra, is replayed
        // into a real OnboardingActivity.
        val next = shadowOf(launchMain(ready = false).activity).nextStartedActivity
        val controller = Robolectric.buildActivity(OnboardingActivity::class.java, next).setup()
        return controller to Screen(controller).apply { settle() }
    }

    /** Through the welcome cards to their last one and on. */
    private fun Screen.getStarted() {
        // Three welcome cards: Continue twice reaches the third, then Get started.
        click(R.string.onb_continue)
        waitFor(R.string.onb_how_3_title)
        click(R.string.onb_continue)
        waitFor(R.string.onb_get_started)
        click(R.string.onb_get_started)
    }

    /**
     * The flow's current step, read from the activity so tests check position and not only text.
     */
    private fun Screen.step() = (activity as OnboardingActivity).flow.step
    /**
     * Each read consumes one started intent from the shadow, so a second call sees the next one.
     */
    private fun Screen.started(): Intent? = shadowOf(activity).nextStartedActivity

    @Test
    fun launchOpensWelcomeOnAFreshInstallAndTheMainScreensOnceSetUp() {
        // A fresh install is sent to welcome and MainActivity finishes behind it.
        val fresh = launchMain(ready = false)
        val next = fresh.started()!!
        assertEquals(OnboardingActivity::class.java.name, next.component?.className)
        assertEquals("WELCOME", next.getStringExtra(OnboardingActivity.EXTRA_STEP))
        assertTrue(fresh.activity.isFinishing)

        // Once set up, MainActivity stays open and starts nothing.
        val done = launchMain()
        assertFalse(done.activity.isFinishing)
        assertNull(done.started())
    }

    @Test
    fun welcomeCardsSwipeSwitchLanguageAndGetStartedOpensPrivacy() {
        val (_, welcome) = onboarding()
        // Read in English first, so the same ids can be compared after the switch.
        val shown = listOf(R.string.onb_how_2_title, R.string.onb_continue)
        val english = shown.map(welcome::str)
        val privacyEnglish = welcome.str(R.string.onb_privacy_title)
        welcome.click(R.string.settings_language_om)
        // The choice is stored under the app's language key and applied as the application locale.
        assertEquals("om", app.settingsPrefs().getString(AppLanguage.PREF_KEY, null))
        assertEquals("om", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        // The card now reads in Afaan Oromoo, from the app's own om resources.
        val oromo = shown.map(welcome::str)
        assertTrue(oromo.all(welcome::has))
        // No English text remains on the card.
        assertFalse(english.any(welcome::has))

        // A finger drag from right to left moves to the second card.
        val cards = welcome.nodes().first { SemanticsProperties.HorizontalScrollAxisRange in it.config }.boundsInRoot
        welcome.view.run {
            press(cards.right - 10f, cards.center.y)
            // For a 1200 px card row, the finger moves 100 px every 16 ms over ten steps and lifts
            // near left + 200, a drag long enough to page.
            for (i in 1..10) { advance(16); move(cards.right - 10f - i * cards.width / 12, cards.center.y) }
            release(cards.left + cards.width / 6, cards.center.y)
        }
        // The step label reading 2 of 3 confirms the swipe paged forward.
        welcome.waitFor(welcome.str(R.string.kit_a11y_step, 2, 3))
        welcome.click(R.string.onb_continue)
        welcome.waitFor(R.string.onb_get_started)
        welcome.click(R.string.onb_get_started)
        assertEquals(OnboardingStep.PRIVACY, welcome.step())
        // In Afaan Oromoo the privacy step offers to read it in English.
        assertTrue(welcome.has(welcome.str(R.string.onb_privacy_read_in, welcome.str(R.string.settings_language_en))))
        // Read in English, the privacy copy swaps to the other language's.
        val privacyOromo = welcome.str(R.string.onb_privacy_title)
        assertTrue(welcome.has(privacyOromo))
        // Reading in English swaps only the privacy copy, not the chosen app language.
        welcome.click(R.string.settings_language_en)
        assertTrue(welcome.has(privacyEnglish))
        assertFalse(welcome.has(privacyOromo))
    }

    @Test
    fun agreeingToAnOutdatedConsentStoresItClearsTheOldProfileAndMovesToTurnOn() {
        // An acceptance stored by a store at currentVersion 2 is outdated for the app's own store,
        // so onboarding opens on privacy.
        ConsentStore(app.getSharedPreferences(ConsentStore.PREFS_NAME, 0), currentVersion = 2).accept()
        // A stored usage count stands for the old profile that agreeing must clear.
        app.settingsPrefs().edit().putInt(UsageStore.USED_KEY, 7).commit()
        val (_, privacy) = onboarding()
        assertEquals(OnboardingStep.PRIVACY, privacy.step())
        privacy.click(R.string.disclosure_agree)
        // Agreeing records the current consent, removes the usage count and moves on to turning
        // the service on.
        assertEquals(ConsentState.OK, ConsentStore.of(app).snapshot().state)
        assertFalse(app.settingsPrefs().contains(UsageStore.USED_KEY))
        assertEquals(OnboardingStep.TURN_ON, privacy.step())
    }

    @Test
    fun turnOnOpensSettingsAndTheHelpSheetsAndLeavesOnceTheServiceIsOn() {
        ConsentStore.of(app).accept()
        val (controller, turnOn) = onboarding()
        // The button opens accessibility settings with the service's component as the fragment
        // args key, so Settings can point at it.
        turnOn.click(R.string.setup_a11y_open)
        val settings = turnOn.started()!!
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, settings.action)
        assertEquals(ServiceEnabled.component(app).flattenToString(), settings.getStringExtra(":settings:fragment_args_key"))

        // The help sheet has its own open-settings button.
        turnOn.click(R.string.demo_turnon_help)
        turnOn.waitFor(R.string.onb_turnon_how_title)
        turnOn.click(R.string.setup_a11y_open)
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, turnOn.started()!!.action)
        // Waits up to 5000 for the help sheet to close after settings open.
        turnOn.settle(5_000) { !turnOn.has(R.string.onb_turnon_how_title) }
        // The greyed-out path leads to this app's details page in Settings.
        turnOn.click(R.string.onb_turnon_greyed)
        turnOn.waitFor(R.string.onb_restricted_open)
        turnOn.click(R.string.onb_restricted_open)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, turnOn.started()!!.action)

        serviceOn()
        // Returning to the screen re-checks the setting; with the service on, onboarding finishes
        // and opens MainActivity.
        controller.pause().resume()
        assertTrue(turnOn.activity.isFinishing)
        assertEquals(MainActivity::class.java.name, turnOn.started()!!.component?.className)
    }

    @Test
    fun readyAsksForNotificationsOnceOnTheFirstRunThenStartTypingOpensTheApp() {
        // The service is already on, so agreeing goes straight to the ready step.
        serviceOn()
        val (_, first) = onboarding()
        first.getStarted()
        first.click(R.string.disclosure_agree)
        assertEquals(OnboardingStep.READY, first.step())
        first.click(R.string.ready_start)
        // Start asks only for notifications, and the ask is recorded so it is not repeated.
        val ask = shadowOf(first.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), ask.requestedPermissions.toList())
        assertTrue(HealthNotifier.permissionAsked(app))
        // Even when denied, onboarding finishes and opens the app.
        first.activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(first.activity.isFinishing)
        assertEquals(MainActivity::class.java.name, first.started()!!.component?.className)
    }
}
