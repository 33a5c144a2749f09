/*
 * Works out the service's health from the accessibility settings and the services the platform
 * has bound, and pairs it with the last heartbeat. While the service is not running it also looks
 * for a new force stop, which turns the service off until the user turns it back on, so the
 * reminder and Home can name it; once the service runs again the force stop is resolved.
 */
package org.cyretia.android.health

import android.content.Context
import org.cyretia.android.a11y.ServiceEnabled
import org.cyretia.android.ui.settings.settingsPrefs

/** Reads the current [HealthSnapshot]. */
class HealthChecker(private val context: Context) {
    fun check(): HealthSnapshot {
        val beat = Heartbeat.of(context).last()
        val state = when {
            !ServiceEnabled.inSettings(context) -> HealthState.DISABLED
            // Turned on in settings, yet the platform has not bound it.
            !ServiceEnabled.isRunning(context) -> HealthState.ENABLED_NOT_BOUND
            else -> HealthState.RUNNING
        }
        if (state == HealthState.RUNNING) {
            ExitReasons.resolve(context)
            return HealthSnapshot(state, beat)
        }
        // The exit history is read on each unhealthy check, so a force stop is found even when the
        // service never comes back to report it.
        val forceStopped = ExitReasons.isNewForceStop(context, context.settingsPrefs()) ||
            ExitReasons.unresolved(context)
        return HealthSnapshot(
            state,
            beat,
            when {
                forceStopped -> "force_stop"
                state == HealthState.DISABLED -> "not_in_settings"
                else -> "not_bound"
            },
        )
    }
}
