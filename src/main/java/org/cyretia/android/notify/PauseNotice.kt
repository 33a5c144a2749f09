/*
 * Keeps a single silent notification in step with the stored pause. update posts or cancels it
 * under the fixed id. restore re-runs update from the stored PauseState when that id is missing
 * from the active notifications. build assembles the notice with a Resume action routed to
 * NoticeReceiver. Because the id never changes, every post replaces the previous one and a cancel
 * clears it.
 */
package org.cyretia.android.notify

import android.app.Notification
import android.app.NotificationManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import android.content.Context
import org.cyretia.android.R
import org.cyretia.android.policy.PauseController
import org.cyretia.android.policy.PauseState
import org.cyretia.android.ui.inAppLanguage
import org.cyretia.android.ui.settings.formatPauseEnd
import org.cyretia.android.ui.settings.settingsPrefs

/**
 * The "paused until …" notice, a standing mark that tells the person why checking is off.
 *
 * • it EXPIRES WITH the pause (`timeoutAfter`), so the notice cannot outlive the pause.
 * • Resume is an action ON the notice.
 */
object PauseNotice {
    const val CHANNEL_ID = "paused"

    /** Fixed id: there is only ever one pause, so the notice updates and cancels in place. */
    const val NOTIFICATION_ID = 4

    /** Posts, updates or clears to match [state]. Silent and dismissable. */
    fun update(
        context: Context,
        state: PauseState,
        nowMs: Long = System.currentTimeMillis(),
    ) {
        // Only a running pause for which isOffEverywhere is false shows a notice. An ended pause,
        // or the other case, cancels it, even when nothing is showing.
        if (state.isPaused(nowMs) && !state.isOffEverywhere()) {
            post(context, NOTIFICATION_ID, build(context, state, nowMs))
        } else {
            NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
        }
    }

    /** Re-syncs the notice with the stored pause when it is not among the active notifications. */
    fun restore(context: Context, nowMs: Long = System.currentTimeMillis()) {
        // If the system service is unavailable, the list is empty, so update runs and posts or
        // cancels as the stored state dictates.
        val active = context.getSystemService(NotificationManager::class.java)
            ?.activeNotifications
            .orEmpty()
        if (active.none { it.id == NOTIFICATION_ID }) {
            update(context, PauseController.state(context.settingsPrefs()), nowMs)
        }
    }

    fun build(context: Context, state: PauseState, nowMs: Long): Notification {
        val text = context.inAppLanguage()
        // The channel is low importance, so this notice does not interrupt, and setSilent keeps
        // each post from making sound.
        channel(context, CHANNEL_ID, R.string.pause_channel_name,
            R.string.pause_channel_description, NotificationManager.IMPORTANCE_LOW)
        // The timeout never goes below 1 ms. A pause ending at 9000 with nowMs 10000 gives 1 ms
        // rather than a negative duration.
        return NotificationCompat.Builder(context, CHANNEL_ID)
            .brand(context)
            .setContentTitle(text.getString(R.string.pause_notice_title))
            .setContentText(text.getString(R.string.pause_notice_until,
                text.formatPauseEnd(state.untilMs, nowMs)))
            .setContentIntent(openHome(context, NOTIFICATION_ID))
            .addAction(
                0,
                text.getString(R.string.pause_notice_resume),
                NoticeReceiver.intent(context, NoticeReceiver.RESUME),
            )
            .setOngoing(false)
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            // Never on the shade after the pause it describes has ended.
            .setTimeoutAfter((state.untilMs - nowMs).coerceAtLeast(1))
            .build()
    }
}
