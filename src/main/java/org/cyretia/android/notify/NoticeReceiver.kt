/*
 * Receives the broadcasts fired by notice action buttons and acts on them. RESUME ends the pause
 * through PauseController on the settings preferences, and NOT_NOW cancels the notification with
 * id 1. Any other action does nothing. The companion's intent builds the PendingIntent that
 * notices attach to their actions.
 */
package org.cyretia.android.notify

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import org.cyretia.android.health.HealthNotifier
import org.cyretia.android.policy.PauseController
import org.cyretia.android.ui.settings.settingsPrefs

/**
 * Handles the two in-notification actions: Resume (ends the pause, from the paused notice) and
 * Not now (dismisses its notice).
 */
class NoticeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            RESUME -> PauseController(context.settingsPrefs()).resume()
            NOT_NOW -> NotificationManagerCompat.from(context)
                .cancel(HealthNotifier.NOTIFICATION_ID)
        }
    }

    companion object {
        const val RESUME = "org.cyretia.android.notify.RESUME"
        const val NOT_NOW = "org.cyretia.android.notify.NOT_NOW"

        /**
         * The request code comes from the action's hash, so each action gets its own immutable
         * PendingIntent, and FLAG_UPDATE_CURRENT reuses it across posts.
         */
        fun intent(context: Context, action: String): PendingIntent = PendingIntent.getBroadcast(
            context, action.hashCode(),
            Intent(context, NoticeReceiver::class.java).setAction(action),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }
}
