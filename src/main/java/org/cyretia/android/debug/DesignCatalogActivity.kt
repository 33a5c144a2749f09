/*
 * Debug hook that reads the `action` extra and either seeds stored state, posts a test
 * notification, plays the film, or renders a catalog page. The actions are checked one after
 * another. `notify` posts and then falls through to the catalog page. Each other action does its
 * work and returns early, usually calling `finish()`. Catalog navigation relaunches this activity
 * with a copy of every current extra plus the new slug, so the theme and action carry over to each
 * hop.
 */
package org.cyretia.android.debug

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.remember
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.cyretia.android.BuildConfig
import org.cyretia.android.CyreTiaApplication
import org.cyretia.android.health.HealthNotifier
import org.cyretia.android.health.HealthSnapshot
import org.cyretia.android.health.HealthState
import org.cyretia.android.net.ClientConfigBody
import org.cyretia.android.net.Pause
import org.cyretia.android.net.PauseKind
import org.cyretia.android.net.RemoteConfig
import org.cyretia.android.onboarding.FilmClock
import org.cyretia.android.onboarding.FilmMode
import org.cyretia.android.onboarding.FilmScreen
import org.cyretia.android.onboarding.FilmState
import org.cyretia.android.onboarding.OnboardingActivity
import org.cyretia.android.policy.PauseController
import org.cyretia.android.policy.UsageStore
import org.cyretia.android.ui.CyreTiaTheme
import org.cyretia.android.ui.settings.settingsPrefs

/**
 * Design catalog: one themed entry per page, an update-manifest injector, and a Motion-film
 * launcher. Extras: `page` (slug), `theme` ("light"|"dark"), `action` (`onboard`,
 * `limit`, `update`, `notify`, `maker`, `session`, `unlimit`, or `film`), `value` for the
 * action's argument, `min`/`latest`/`sha`/`size` for update, `email` for session, and `play` for film.
 */
class DesignCatalogActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Posts a health notification from a seeded debug store, pinning `lastHeartbeatMs == 1L`.
        // The catalog page still opens afterwards.
        if (intent.getStringExtra(EXTRA_ACTION) == "notify") {
            // The store is cleared before seeding, so `HealthNotifier` sees only the two seeded
            // keys.
            val prefs = getSharedPreferences("debug_health", MODE_PRIVATE)
            prefs.edit().clear()
                .putLong("lastHeartbeatMs", 1L)
                .putBoolean("forceStopUnresolved", true)
                .apply()
            // Any `value` other than "disabled", including a missing one, posts
            // `ENABLED_NOT_BOUND`; the snapshot's `1L` matches the seeded heartbeat.
            HealthNotifier(this, prefs).post(
                HealthSnapshot(
                    if (intent.getStringExtra(EXTRA_VALUE) == "disabled") HealthState.DISABLED else HealthState.ENABLED_NOT_BOUND,
                    1L,
                ),
            )
        }
        if (intent.getStringExtra(EXTRA_ACTION) == "onboard") {
            // Cold-start real Onboarding at a chosen step.
            startActivity(
                Intent(this, OnboardingActivity::class.java)
                    .putExtra(OnboardingActivity.EXTRA_STEP, intent.getStringExtra(EXTRA_VALUE)),
            )
            // This activity finishes, so backing out of Onboarding does not return to the catalog.
            finish()
            return
        }
        if (intent.getStringExtra(EXTRA_ACTION) == "update") {
            // Drive the manifest via the fetcher's own store keys. Value is the APK URL,
            // or `clear` to drop any offered update.
            injectUpdate()
            finish()
            return
        }
        if (intent.getStringExtra(EXTRA_ACTION) == "unlimit") {
            // Clears any stored pause.
            settingsPrefs().edit().remove("limit.until").remove("limit.monthly").apply()
            finish()
            return
        }
        if (intent.getStringExtra(EXTRA_ACTION) == "film") {
            // The Film at a given progress (`value`). `play=1` ticks with the wall clock.
            val at = intent.getStringExtra(EXTRA_VALUE)?.toFloatOrNull() ?: 0f
            val play = intent.getStringExtra("play") == "1"
            setContent {
                CyreTiaTheme {
                    // `remember` keeps one state across recompositions, so the clock's progress is
                    // not reset when the screen redraws.
                    val state = remember { FilmState(at, play) }
                    FilmClock(state)
                    FilmScreen(state, mode = FilmMode.MOTION, onClose = { finish() })
                }
            }
            // Returning here keeps the catalog's `setContent` below from replacing the film.
            return
        }
        if (intent.getStringExtra(EXTRA_ACTION) == "limit") {
            // Records a one-hour day pause.
            val now = System.currentTimeMillis()
            // The pause ends one hour (3,600,000 ms) after `now`; with now = 1,000 it ends at
            // 3,601,000, and the same `now` is passed as the record time.
            UsageStore.record(settingsPrefs(), null, Pause(PauseKind.DAY, now + PauseController.ONE_HOUR_MS), false, now)
            finish()
            return
        }
        if (intent.getStringExtra(EXTRA_ACTION) == "maker") {
            val m = intent.getStringExtra(EXTRA_VALUE)
            // A null or empty `value` removes the key instead of storing an empty string.
            settingsPrefs().edit().let { ed ->
                if (m.isNullOrEmpty()) ed.remove("debug.maker") else ed.putString("debug.maker", m)
            }.apply()
            finish()
            return
        }
        if (intent.getStringExtra(EXTRA_ACTION) == "session") {
            // Persist the JWT with a 30-day TTL, then restore state like a normal cold start.
            // `email` drives the identity header.
            val token = intent.getStringExtra(EXTRA_VALUE)
            if (token.isNullOrBlank()) {
                // A blank token leaves the stores untouched.
                finish(); return
            }
            val app = application as CyreTiaApplication
            // `finish()` waits until both calls complete, because `lifecycleScope` is cancelled
            // once the activity is destroyed and would stop the save or restore partway.
            lifecycleScope.launch {
                // 2,592,000 seconds is 30 × 86,400, which is 30 days.
                app.jwtStore.save(token, intent.getStringExtra("email"), 2_592_000)
                app.authRepository.restore()
                finish()
            }
            return
        }
        // A missing page becomes an empty slug, which `CatalogPage` handles.
        val page = intent.getStringExtra(EXTRA_PAGE).orEmpty()
        // A missing or unrecognised theme gives null, so no theme is forced.
        val dark = when (intent.getStringExtra(EXTRA_THEME)) {
            "dark" -> true
            "light" -> false
            else -> null
        }
        setContent {
            // Every tap copies all current extras, including any action, into a new instance of
            // this activity.
            CatalogPage(page, dark) { slug ->
                startActivity(Intent(this, DesignCatalogActivity::class.java).putExtras(intent).putExtra(EXTRA_PAGE, slug))
            }
        }
    }

    /**
     * Seeds the updater's store keys from the intent extras, or clears the offered update
     * when `value` is missing or `clear`.
     */
    private fun injectUpdate() {
        val prefs = settingsPrefs()
        val now = System.currentTimeMillis()
        // The notice dedup records are kept in a separate preferences file from the updater keys.
        val noticePrefs = getSharedPreferences("notices", MODE_PRIVATE)
        // Reset both dedup records so a rerun re-posts.
        noticePrefs.edit()
            .remove("update.availableNotified")
            .remove("update.pendingSha").apply()
        // Dropping these two keys lets a seeded offer be prompted again even if an earlier one was
        // dismissed.
        prefs.edit().remove("remote.latest.prompted").remove("remote.latest.dismissed").apply()
        val url = intent.getStringExtra(EXTRA_VALUE)
        if (url == null || url == "clear") {
            // No update to offer: reset the manifest.
            RemoteConfig.apply(prefs, ClientConfigBody(), BuildConfig.VERSION_NAME, now)
            // This removes the fetch marker that the seeded path writes below.
            prefs.edit().remove("remote.openFetchAt").apply()
            return
        }
        // Mark the fetch as done now so the seeded manifest is not replaced by a real fetch.
        prefs.edit().putLong("remote.openFetchAt", now)
            .putLong("remote.fetchedDay", RemoteConfig.utcDay(now)).apply()
        // `min` and `latest` pass through as null when their extras are absent.
        RemoteConfig.apply(prefs, ClientConfigBody(minVersion = intent.getStringExtra("min"), latestVersion = intent.getStringExtra("latest")), BuildConfig.VERSION_NAME, now)
        prefs.edit().apply {
            putString("remote.apk.url", url)
            // A missing `sha` is stored as an empty string, and hex input is lowercased so its
            // case doesn't matter.
            putString("remote.apk.sha256", intent.getStringExtra("sha").orEmpty().lowercase())
            // `size` is written only when it parses as a Long; otherwise any earlier value stays.
            intent.getStringExtra("size")?.toLongOrNull()?.let { putLong("remote.apk.size", it) }
            // Strictly newer than any stored value.
            putLong("remote.at", maxOf(now, prefs.getLong("remote.at", 0L)) + 1L)
        }.apply()
    }

    companion object {
        /**
         * These keys are also reused when the catalog relaunches itself.
         */
        const val EXTRA_PAGE = "page"
        const val EXTRA_THEME = "theme"
        const val EXTRA_ACTION = "action"
        const val EXTRA_VALUE = "value"
    }
}
