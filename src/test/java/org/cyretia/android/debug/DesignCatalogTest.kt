/*
 * Launches DesignCatalogActivity with string extras, the way a shell start command would, and
 * checks what each debug action leaves behind: posted or removed notifications, preference keys
 * read back through RemoteConfig, UsageStore and OnboardingActivity, the stored session and the
 * activities started. Page content is read through Compose semantics: node() walks the unmerged
 * semantics tree of the content ComposeView and matches a label exactly against text or content
 * description, and click() taps the centre of the match. Several actions finish the activity once
 * their work is done, while notify with a page keeps the page open.
 */
package org.cyretia.android.debug

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Build
import android.os.Looper
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.security.Security
import kotlinx.coroutines.runBlocking
import org.cyretia.android.BuildConfig
import org.cyretia.android.CyreTiaApplication
import org.cyretia.android.R
import org.cyretia.android.auth.AuthState
import org.cyretia.android.health.HealthNotifier
import org.cyretia.android.health.Maker
import org.cyretia.android.net.RemoteConfig
import org.cyretia.android.notify.LimitNotice
import org.cyretia.android.notify.UpdateAvailableNotice
import org.cyretia.android.notify.UpdateNotice
import org.cyretia.android.onboarding.ConsentStore
import org.cyretia.android.onboarding.OnboardingActivity
import org.cyretia.android.policy.UsageStore
import org.cyretia.android.ui.settings.settingsPrefs
import org.cyretia.stubs.keystore.AndroidKeyStoreProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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

/** The design catalog's actions and pages, each from an intent as `adb shell am start` sends it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DesignCatalogTest {

    /**
     * A getter, so each test reads the application Robolectric created for it.
     */
    private val app get() = RuntimeEnvironment.getApplication() as CyreTiaApplication
    private val prefs get() = app.settingsPrefs()

    /** The install-time permissions, the key store a device has, and a user who allowed notifications. */
    @Before
    fun device() {
        // HIDE_OVERLAY_WINDOWS is granted along with the network and notification permissions
        // because Robolectric grants none by default.
        shadowOf(app).grantPermissions(
            Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.HIDE_OVERLAY_WINDOWS, Manifest.permission.POST_NOTIFICATIONS,
        )
        // The security provider list outlives a single test, so the stub key store provider is
        // added only when absent.
        if (Security.getProvider(AndroidKeyStoreProvider.NAME) == null) Security.addProvider(AndroidKeyStoreProvider())
    }

    /**
     * Each pair becomes a string extra; setup() runs the activity through creation and resume, so
     * the action has run and the Compose content exists before assertions.
     */
    private fun launch(vararg extras: Pair<String, String>): DesignCatalogActivity {
        val intent = Intent(app, DesignCatalogActivity::class.java)
        extras.forEach { (k, v) -> intent.putExtra(k, v) }
        return Robolectric.buildActivity(DesignCatalogActivity::class.java, intent).setup().get()
    }

    private fun notice(id: Int): Notification? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id)

    /**
     * The first child of the content frame is cast to ComposeView, so a page set up any other way
     * fails here.
     */
    private val DesignCatalogActivity.view
        get() = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ComposeView

    /**
     * Pre-order flattening: a node comes before all of its descendants.
     */
    private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

    /**
     * When a label occurs more than once, the last node in pre-order traversal wins; a match must
     * equal the whole text or content description.
     */
    private fun DesignCatalogActivity.node(text: String): SemanticsNode? =
        view.semanticsOwners.flatMap { it.unmergedRootSemanticsNode.all() }.lastOrNull { n ->
            (n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()).any { text == it }
        }

    private fun DesignCatalogActivity.click(text: String) {
        // A label that is not shown fails with a message naming it; otherwise the centre of the
        // node's bounds in root coordinates goes to view.click.
        val at = checkNotNull(node(text)) { "\"$text\" not shown" }.boundsInRoot.center
        view.click(at.x, at.y)
    }

    @Test
    fun notifyPostsTheHealthReminderAndStillOpensThePage() {
        ConsentStore.of(app).accept()
        // Notify with a page posts the not-responding reminder and still shows the pill page,
        // which contains the "paused" label.
        val shown = launch("action" to "notify", "page" to "pill")
        assertEquals(app.getString(R.string.health_notice_not_responding),
            notice(HealthNotifier.NOTIFICATION_ID)!!.extras.getString(Notification.EXTRA_TEXT))
        assertFalse(shown.isFinishing)
        assertNotNull(shown.node("paused"))

        // The seeded store starts afresh, so a second run posts again, here for a force-stopped service.
        launch("action" to "notify", "value" to "disabled")
        assertEquals(app.getString(R.string.health_notice_disabled),
            notice(HealthNotifier.NOTIFICATION_ID)!!.extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun onboardOpensOnboardingAtTheGivenStep() {
        // Onboard starts OnboardingActivity with the value passed on as EXTRA_STEP and finishes
        // the catalog.
        val catalog = launch("action" to "onboard", "value" to "READY")
        val next = shadowOf(catalog).nextStartedActivity
        assertEquals(OnboardingActivity::class.java.name, next.component?.className)
        assertEquals("READY", next.getStringExtra(OnboardingActivity.EXTRA_STEP))
        assertTrue(catalog.isFinishing)
    }

    @Test
    fun updateOffersTheGivenReleaseAgainRequiresAMinimumAndClearTakesBoth() {
        // Both records are set to the release offered below, so seeing the notice and the prompt
        // again shows that update cleared them.
        app.getSharedPreferences("notices", 0).edit().putString(UpdateAvailableNotice.KEY_NOTIFIED, "2.0.0").apply()
        prefs.edit().putString(RemoteConfig.PROMPTED_KEY, "2.0.0").apply()
        // 32 repetitions give 64 hex characters in upper case, and the store is expected to hold
        // them lowercased.
        val sha = "AB".repeat(32)
        launch("action" to "update", "value" to "https://example.org/c.apk", "latest" to "2.0.0", "sha" to sha, "size" to "42")
        val now = System.currentTimeMillis()
        assertEquals("2.0.0", RemoteConfig.view(prefs, BuildConfig.VERSION_NAME, now).available)
        assertEquals("https://example.org/c.apk", prefs.getString(RemoteConfig.APK_URL_KEY, null))
        assertEquals(sha.lowercase(), prefs.getString(RemoteConfig.APK_SHA_KEY, null))
        // The size extra arrives as the string "42" and is stored as a Long.
        assertEquals(42L, prefs.getLong(RemoteConfig.APK_SIZE_KEY, 0))
        // The earlier announcement and prompt are forgotten, so both come again.
        assertNotNull(notice(UpdateAvailableNotice.NOTIFICATION_ID))
        assertEquals("2.0.0", RemoteConfig.claimPrompt(prefs, BuildConfig.VERSION_NAME, now))

        // A minimum of 9.0.0, which the assertion expects to exceed the built version, makes an
        // update required, posts UpdateNotice and schedules a config fetch on open.
        launch("action" to "update", "value" to "https://example.org/c.apk", "min" to "9.0.0")
        assertTrue(RemoteConfig.view(prefs, BuildConfig.VERSION_NAME, now).update)
        assertNotNull(notice(UpdateNotice.NOTIFICATION_ID))
        assertTrue(prefs.contains(RemoteConfig.OPEN_FETCH_AT_KEY))

        // Clear removes the release, the APK address, the fetch schedule and the update notice,
        // and finishes.
        assertTrue(launch("action" to "update", "value" to "clear").isFinishing)
        val cleared = RemoteConfig.view(prefs, BuildConfig.VERSION_NAME, now)
        assertFalse(cleared.update)
        assertNull(cleared.available)
        assertNull(prefs.getString(RemoteConfig.APK_URL_KEY, null))
        assertFalse(prefs.contains(RemoteConfig.OPEN_FETCH_AT_KEY))
        assertNull(notice(UpdateNotice.NOTIFICATION_ID))
    }

    @Test
    fun limitPausesForAnHourWithItsNoticeAndUnlimitLiftsIt() {
        val before = System.currentTimeMillis()
        assertTrue(launch("action" to "limit").isFinishing)
        val limit = UsageStore.limitReached(prefs)!!
        assertFalse(limit.monthly)
        // The pause lasts one hour, 3,600,000 ms, with up to a minute of slack for the time the
        // launch takes.
        assertTrue(limit.untilMs - before in 3_600_000L..3_660_000L)
        assertNotNull(notice(LimitNotice.NOTIFICATION_ID))

        // Unlimit removes both the stored limit and its notice.
        assertTrue(launch("action" to "unlimit").isFinishing)
        assertNull(UsageStore.limitReached(prefs))
        assertNull(notice(LimitNotice.NOTIFICATION_ID))
    }

    @Test
    fun filmPlaysFromTheGivenPointToTheEndAndCloses() {
        // Value 66 sets the starting point and play=1 starts playback, so the pause control shows
        // and the replay control does not yet.
        val film = launch("action" to "film", "value" to "66", "play" to "1")
        assertNotNull(film.node(app.getString(R.string.film_a11y_pause)))
        assertNull(film.node(app.getString(R.string.demo_replay)))
        // After 3,000 ms the film has reached its end and offers replay; closing finishes the
        // activity.
        film.view.advance(3_000)
        assertNotNull(film.node(app.getString(R.string.demo_replay)))
        film.click(app.getString(R.string.demo_a11y_close))
        assertTrue(film.isFinishing)

        // Without play=1 it stands still at the given point.
        assertNotNull(launch("action" to "film", "value" to "10").node(app.getString(R.string.film_a11y_play)))
    }

    @Test
    fun makerOverridesTheDetectedMakerUntilClearedWithNoValue() {
        assertTrue(launch("action" to "maker", "value" to "XIAOMI").isFinishing)
        assertEquals(Maker.XIAOMI, OnboardingActivity.deviceMaker(app))
        // Without a value the override key is removed and the maker falls back to
        // Maker.of(Build.MANUFACTURER).
        launch("action" to "maker")
        assertEquals(Maker.of(Build.MANUFACTURER), OnboardingActivity.deviceMaker(app))
        assertFalse(prefs.contains(OnboardingActivity.DEBUG_MAKER_KEY))
    }

    @Test
    fun sessionStoresTheTokenForThirtyDaysAndSignsIn() {
        // A blank value stores no session.
        assertTrue(launch("action" to "session", "value" to " ").isFinishing)
        assertNull(runBlocking { app.jwtStore.load() })

        val catalog = launch("action" to "session", "value" to "tok.en.x", "email" to "caalaa@example.org")
        val end = System.currentTimeMillis() + 10_000
        // The session is stored off the main thread, so the main looper is drained every 5 ms for
        // up to 10 seconds until the activity finishes.
        while (!catalog.isFinishing && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertTrue(catalog.isFinishing)
        val stored = runBlocking { app.jwtStore.load() }!!
        assertEquals("tok.en.x", stored.token)
        // The expiry is 30 days ahead, 30 × 86,400 = 2,592,000 seconds, within 60 seconds of
        // slack.
        assertEquals((System.currentTimeMillis() / 1000 + 2_592_000).toDouble(), stored.expiresAtEpochSec.toDouble(), 60.0)
        // The stored token also signs the app in with the given email and the same expiry.
        assertEquals(AuthState.SignedIn("caalaa@example.org", stored.expiresAtEpochSec), app.authRepository.current())
    }

    @Test
    fun everyPageComposesAndTheIndexOpensAPageKeepingTheTheme() {
        // Each page is given 500 ms of animation; a page showing the "Design catalog" label fails,
        // with the page name as the failure message.
        for (page in Catalog.pages) {
            val shown = launch("page" to page)
            shown.view.advance(500)
            assertNull(page, shown.node("Design catalog"))
        }
        // Clicking an entry on the index starts a new catalog activity for that page and passes
        // the theme extra on.
        val index = launch("theme" to "dark")
        index.click("tokens")
        val next = shadowOf(index).nextStartedActivity
        assertEquals(DesignCatalogActivity::class.java.name, next.component?.className)
        assertEquals("tokens", next.getStringExtra("page"))
        assertEquals("dark", next.getStringExtra("theme"))
    }
}
