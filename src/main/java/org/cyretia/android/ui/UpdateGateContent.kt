/*
 * Composes the activity's screen behind an update gate, giving UpdateGate one branch for a
 * required update and one for the normal app. The updater's state is collected once, and one set
 * of actions bound to the activity and updater is shared by the required screen and the optional
 * sheet. In the main branch, an effect keyed on the stored manifest refresh time asks RemoteConfig
 * to claim an update prompt. A returned version resets the updater and stores that version in
 * activity.sheetFor, which shows UpdateSheet over the main content until closeSheet runs.
 */
package org.cyretia.android.ui

import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import org.cyretia.android.BuildConfig
import org.cyretia.android.net.RemoteConfig
import org.cyretia.android.ui.settings.rememberPref

/**
 * The activity's content behind the update gate: the required-update screen, or the main
 * content with the optional update sheet.
 */
class UpdateGateContent(
    private val activity: MainActivity,
    private val prefs: SharedPreferences,
) {
    @Composable
    fun Content() {
        // collectAsState recomposes Content on every updater emission, so both branches render the
        // same current download state.
        val updateState = activity.updater.state.collectAsState().value
        // Method references bind to the current activity and updater objects, so the actions call
        // those instances.
        val actions = UpdateActions(
            onUpdate = activity::updateNow,
            onCancel = activity.updater::cancel,
            onAllow = activity::openInstallPermission,
        )
        UpdateGate(
            prefs,
            required = {
                val a = RemoteConfig.apk(prefs, BuildConfig.VERSION_NAME)
                UpdateRequiredScreen(
                    BuildConfig.VERSION_NAME,
                    version = a?.version,
                    size = a?.size,
                    state = updateState,
                    actions = actions,
                )
            },
            content = {
                // Read the refresh time so the prompt re-evaluates whenever a new manifest lands.
                val refreshTick = rememberPref(prefs, "remote.at") { p ->
                    p.getLong("remote.at", 0L)
                }
                LaunchedEffect(refreshTick) {
                    // Passing the current wall-clock time lets claimPrompt judge timing itself; a
                    // null result leaves sheetFor as it was, so an open sheet is not closed here.
                    RemoteConfig.claimPrompt(prefs, BuildConfig.VERSION_NAME, System.currentTimeMillis())
                        ?.let { version ->
                            activity.updater.reset()
                            // The updater is reset before the sheet opens, so the sheet first
                            // shows the reset state instead of the result of an earlier download.
                            activity.sheetFor.value = version
                        }
                }
                activity.MainContent(prefs = prefs)
                activity.sheetFor.value?.let { version ->
                    UpdateSheet(
                        version = version,
                        size = RemoteConfig.apk(prefs, BuildConfig.VERSION_NAME)?.size,
                        state = updateState,
                        actions = actions,
                        onDismiss = { activity.closeSheet() },
                    )
                }
            },
        )
    }
}
