/*
 * Opens each install-confirmation Intent from the updater and reports a failed launch back as an
 * install failure.
 */
package org.cyretia.android.ui

import android.content.Intent
import android.content.pm.PackageInstaller
import kotlinx.coroutines.flow.FlowCollector

internal class ConfirmCollector(private val activity: MainActivity) : FlowCollector<Intent?> {
    override suspend fun emit(value: Intent?) {
        // Null emissions are skipped without notifying the updater.
        val i = value ?: return
        // The updater is told the prompt was shown before the launch is attempted.
        activity.updater.confirmShown()
        runCatching { activity.startActivity(i) }.onFailure {
            // A launch failure is reported as STATUS_FAILURE with no message.
            activity.updater.onInstallStatus(PackageInstaller.STATUS_FAILURE, null)
        }
    }
}
