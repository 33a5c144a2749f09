/*
 * Drives the quick settings tile through its life cycle. While the system has the tile listening,
 * a static reference to it lets other code repaint it through refresh. Every render and every
 * click recomputes the mode from consent, the accessibility service setting and the pause state
 * through modeOf, so no mode is kept between calls. A click acts on that mode by writing the pause
 * through PauseController or opening Home, and then renders again.
 */
package org.cyretia.android.tile

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import org.cyretia.android.R
import org.cyretia.android.a11y.ServiceEnabled
import org.cyretia.android.log.AppLog
import org.cyretia.android.onboarding.ConsentStore
import org.cyretia.android.policy.PauseController
import org.cyretia.android.ui.inAppLanguage
import org.cyretia.android.ui.app.AppIntents
import org.cyretia.android.ui.app.AppRoute
import org.cyretia.android.ui.settings.formatPauseEnd
import org.cyretia.android.ui.settings.settingsPrefs

/**
 * The quick settings tile. It shows whether checking is on, paused or off, pauses or
 * resumes with one tap, and when checking is off it opens Home, unlocking the device
 * first if it is locked.
 */
class CheckingTile : TileService() {

    override fun onStartListening() {
        super.onStartListening()
        // Recorded before render so that a refresh arriving from elsewhere repaints this instance.
        listening = this
        render()
    }

    override fun onStopListening() {
        // Cleared only if this instance is still the recorded one, so a newer listening instance
        // keeps its registration.
        if (listening === this) listening = null
        super.onStopListening()
    }

    override fun onClick() {
        super.onClick()
        val pause = PauseController(settingsPrefs())
        // The mode is read fresh at click time, so the action matches what the tile currently
        // shows.
        when (modeOf(this)) {
            // A pause with no practical end.
            TileMode.CHECKING -> pause.pauseUntil(PauseController.FOREVER)
            TileMode.PAUSED -> pause.resume()
            TileMode.OFF ->
                // Home is never opened over the lock screen: the device is unlocked first.
                if (isLocked) unlockAndRun(::openHome) else openHome()
        }
        // Repaints straight away, because the pause just written changes what modeOf returns;
        // after opening Home the mode is usually unchanged.
        render()
    }

    /** Opens the app's Home through `AppIntents`, collapsing the panel. */
    private fun openHome() {
        val intent = AppIntents.open(applicationContext, AppRoute.HOME)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Any failure to launch is only logged, and the click still ends with a render.
        runCatching {
            // API 34 and up take a PendingIntent, and FLAG_IMMUTABLE sets the mutability that
            // newer platforms require; older levels use the deprecated Intent overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                val pending = PendingIntent.getActivity(
                    this,
                    REQUEST_HOME,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
                startActivityAndCollapse(pending)
            } else {
                @Suppress("DEPRECATION")
                startActivityAndCollapse(intent)
            }
        }.onFailure { AppLog.w("OromoTile", "could not open Home from the tile", it) }
    }

    /** Paints the tile from the current mode, with its texts in the in-app language. */
    private fun render() {
        // qsTile is null when the tile is not bound, and then there is nothing to paint.
        val tile = qsTile ?: return
        val strings = inAppLanguage()
        val mode = modeOf(this)
        tile.label = strings.getString(R.string.app_name)
        tile.icon = Icon.createWithResource(this, R.drawable.ic_notification)
        // Only CHECKING is shown as active; PAUSED and OFF both look inactive and differ only in
        // the subtitle.
        tile.state = if (mode == TileMode.CHECKING) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        val subtitle = when (mode) {
            TileMode.CHECKING -> strings.getString(R.string.tile_checking)
            TileMode.PAUSED -> {
                val state = PauseController.state(settingsPrefs())
                // When the pause state reports it is off everywhere, no end time is shown;
                // otherwise the end from untilMs is formatted into the text.
                if (state.isOffEverywhere()) {
                    strings.getString(R.string.tile_paused)
                } else {
                    strings.getString(
                        R.string.tile_paused_until,
                        formatPauseEnd(strings, state.untilMs),
                    )
                }
            }
            TileMode.OFF -> strings.getString(R.string.tile_off)
        }
        // The subtitle field exists only from API 29, but the content description always carries
        // it, for example "label, subtitle", so screen readers hear the mode on every level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) tile.subtitle = subtitle
        tile.contentDescription = "${tile.label}, $subtitle"
        tile.updateTile()
    }

    companion object {
        /** Request code of the Home pending intent. */
        private const val REQUEST_HOME = 6

        /** The tile that is currently listening, so [refresh] can repaint it. */
        private var listening: CheckingTile? = null

        /** Repaints the tile if it is currently showing; otherwise nothing happens. */
        fun refresh() {
            // Does nothing when no tile is listening; the next onStartListening renders anyway.
            listening?.render()
        }

        /**
         * The tile's mode: off unless consent is given and the accessibility service is
         * enabled, then paused or checking depending on the pause state at [nowMs].
         */
        fun modeOf(context: Context, nowMs: Long = System.currentTimeMillis()): TileMode = mode(
            agreed = ConsentStore.of(context).isAccepted(),
            serviceOn = ServiceEnabled.inSettings(context),
            paused = PauseController.state(context.settingsPrefs()).isPaused(nowMs),
        )

        /** Maps consent, service and pause state to the tile's mode. */
        fun mode(agreed: Boolean, serviceOn: Boolean, paused: Boolean): TileMode = when {
            // Consent and the service are both required, and OFF overrides any pause: if paused is
            // true but the service is off, the result is OFF.
            !agreed || !serviceOn -> TileMode.OFF
            paused -> TileMode.PAUSED
            else -> TileMode.CHECKING
        }
    }
}
