/*
 * Listens to the settings preferences and turns changes in the pause, limit and remote-config keys
 * into notice updates. Pause changes also refresh CheckingTile. start registers the listener and
 * restores the pause notice. Keys not listed, including a null key, do nothing.
 */
package org.cyretia.android.notify

import android.content.Context
import android.content.SharedPreferences
import org.cyretia.android.BuildConfig
import org.cyretia.android.policy.PauseController
import org.cyretia.android.policy.UsageStore
import org.cyretia.android.net.RemoteConfig
import org.cyretia.android.tile.CheckingTile
import org.cyretia.android.ui.settings.settingsPrefs

class StatusSurfaces(
    private val context: Context,
    private val signedIn: () -> Boolean,
) : SharedPreferences.OnSharedPreferenceChangeListener {
    fun start() {
        // SharedPreferences keeps only a weak reference to registered listeners, so the owner must
        // hold this object for callbacks to keep arriving.
        context.settingsPrefs().registerOnSharedPreferenceChangeListener(this)
        // Bring the pause notice in line with the stored pause if it is not showing.
        PauseNotice.restore(context)
    }

    override fun onSharedPreferenceChanged(prefs: SharedPreferences, key: String?) {
        when (key) {
            "pause.untilMs" ->
                {
                    PauseNotice.update(context, PauseController.state(prefs))
                    CheckingTile.refresh()
                }
            "limit.until" ->
                LimitNotice.maybePost(context, UsageStore.limitReached(prefs), signedIn = signedIn())
            "remote.updateUntil" ->
                UpdateNotice.maybePost(context, RemoteConfig.updateUntil(prefs, System.currentTimeMillis()))
            // A fresh remote config may advertise a newer version than the installed one.
            "remote.at" ->
                UpdateAvailableNotice.maybePost(context, prefs, BuildConfig.VERSION_NAME)
        }
    }
}
