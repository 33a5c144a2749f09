/*
 * Binds SettingsScreen to one preferences store and activity. Each composition reads the current
 * account and the detected device maker, so the screen reflects them as of that call.
 */
package org.cyretia.android.ui

import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import org.cyretia.android.auth.AuthState
import org.cyretia.android.health.Maker
import org.cyretia.android.onboarding.OnboardingActivity
import org.cyretia.android.ui.app.SettingsDetail
import org.cyretia.android.ui.settings.SettingsScreen

private class SettingsContent(
    private val prefs: SharedPreferences,
    private val activity: MainActivity,
) {
    @Composable
    operator fun invoke(open: (SettingsDetail) -> Unit, back: () -> Unit) {
        // The open and back callbacks pass straight through, so navigation stays with the caller.
        SettingsScreen(
            prefs = prefs,
            onClose = back,
            account = activity.account.value as AuthState,
            onOpen = open,
            batteryEnabled = OnboardingActivity.deviceMaker(activity) != Maker.ANY,
        )
    }
}
