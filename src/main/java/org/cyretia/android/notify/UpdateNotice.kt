/*
 * Turns an update window's end time into an alert that sounds once per window and is re-posted
 * silently when the window only moves. maybePost compares the given end with the last announced
 * end in the "notices" preferences. build sets the silence and a timeout at the window's end. A
 * null end clears the mark and cancels the notice.
 */
package org.cyretia.android.notify

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import org.cyretia.android.R
import org.cyretia.android.ui.inAppLanguage

/**
 * The update alert: turns a stored update window into a notification the person sees.
 *
 * Frequency rule: at most one notice per window, same shape as [LimitNotice]: the mark is the
 * window's END. A window that merely lengthens re-posts quietly, while a new window after the old
 * one ended is announced afresh.
 */
object UpdateNotice {
    const val CHANNEL_ID = "update"

    const val NOTIFICATION_ID = 8

    private const val PREFS = "notices"
    private const val KEY_NOTIFIED_UNTIL = "update.notifiedUntil"

    fun maybePost(
        context: Context,
        untilMs: Long?,
        nowMs: Long = System.currentTimeMillis(),
    ): Notification? {
        val notices = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (untilMs == null) {
            notices.edit().remove(KEY_NOTIFIED_UNTIL).apply()
            NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
            return null
        }
        // The same end was already posted, so nothing is done.
        if (notices.getLong(KEY_NOTIFIED_UNTIL, 0L) == untilMs) return null
        // A window whose earlier mark is still running was already announced: post it quietly.
        val fresh = notices.getLong(KEY_NOTIFIED_UNTIL, 0L) <= nowMs
        // Example: mark 5000, now 3000, end 8000: the old window is still running, so the post is
        // quiet. With mark 8000, now 10000 and end 20000, the old window has ended and the notice
        // alerts.
        val notification = build(context, untilMs, nowMs, quiet = !fresh)
        // Writing the mark only after a permitted post leaves the window unannounced, and open to
        // a later try, when permission is missing.
        if (post(context, NOTIFICATION_ID, notification)) {
            notices.edit().putLong(KEY_NOTIFIED_UNTIL, untilMs).apply()
        }
        return notification
    }

    fun build(
        context: Context,
        untilMs: Long,
        nowMs: Long,
        quiet: Boolean = false,
    ): Notification {
        val text = context.inAppLanguage()
        channel(
            context, CHANNEL_ID,
            R.string.update_channel_name, R.string.update_channel_description,
            NotificationManager.IMPORTANCE_DEFAULT,
        )
        val body = text.getString(R.string.home_update_body)
        // BigTextStyle shows the update text in full. The timeout ends the notice with the window
        // and is at least 1 ms.
        return NotificationCompat.Builder(context, CHANNEL_ID)
            .brand(context)
            .setContentTitle(text.getString(R.string.home_update_title))
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(openHome(context, NOTIFICATION_ID))
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            // A lengthened window re-posts the SAME notification id: alert only the first time.
            .setOnlyAlertOnce(true)
            // Re-posts of an already announced window stay silent.
            .setSilent(quiet)
            .setTimeoutAfter((untilMs - nowMs).coerceAtLeast(1))
            .build()
    }
}
