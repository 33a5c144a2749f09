/*
 * Adapts MainActivity.openBatteryScreen into a one-argument callback that forwards the chosen
 * Maker.
 */
package org.cyretia.android.ui

import org.cyretia.android.health.Maker

private class OpenBatteryScreenAction(private val activity: MainActivity) : (Maker) -> Unit {
    override fun invoke(p0: Maker) {
        activity.openBatteryScreen(p0)
    }
}
