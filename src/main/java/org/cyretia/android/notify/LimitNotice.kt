/*
 * Posts, refreshes or clears the plan-limit notification from a LimitReached value, and stores a
 * mark in the "notices" preferences so each reached window is announced once. maybePost decides
 * whether to post, build assembles the notice, and the shared post, channel, brand and openHome
 * helpers do the platform work. A null limit wipes the mark and cancels the notice, so the next
 * window posts afresh.
 */
package org.cyretia.android.notify

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import org.cyretia.android.R
import org.cyretia.android.policy.LimitReached
import org.cyretia.android.ui.inAppLanguage
import org.cyretia.android.ui.settings.formatPauseEnd

/**
 * The "plan limit reached" notice, posted locally on the device. When the person is not signed
 * in, sign-in is offered as a small action on the same notice.
 *
 * Frequency rule: at most one body per reached window. The mark is `LimitReached.untilMs`, and it
 * is only written once the body actually posted.
 */
object LimitNotice {
    const val CHANNEL_ID = "limit"

    const val NOTIFICATION_ID = 5

    private const val PREFS = "notices"
    private const val KEY_NOTIFIED_UNTIL = "limit.notifiedUntil"

    fun maybePost(
        context: Context,
        limit: LimitReached?,
        nowMs: Long = System.currentTimeMillis(),
        signedIn: Boolean = false,
    ): Notification? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (limit == null) {
            prefs.edit().remove(KEY_NOTIFIED_UNTIL).apply()
            NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
            return null
        }
        // The current window was already announced: only move the mark along.
        if (prefs.getLong(KEY_NOTIFIED_UNTIL, 0L) > nowMs) {
            // Example: mark 5000, now 2000, limit now ending at 6000: nothing posts and the mark
            // becomes 6000. A later limit seen at 7000 finds 6000 <= 7000 and posts.
            prefs.edit().putLong(KEY_NOTIFIED_UNTIL, limit.untilMs).apply()
            return null
        }
        val notification = build(context, limit, nowMs, signedIn)
        // The mark is written only after a permitted post, so a denied post is tried again on a
        // later change; the built notice is returned either way.
        if (post(context, NOTIFICATION_ID, notification)) {
            prefs.edit().putLong(KEY_NOTIFIED_UNTIL, limit.untilMs).apply()
        }
        return notification
    }

    fun build(
        context: Context,
        limit: LimitReached,
        nowMs: Long,
        signedIn: Boolean = false,
    ): Notification {
        val text = context.inAppLanguage()
        channel(context, CHANNEL_ID, R.string.limit_channel_name,
            R.string.limit_channel_description, NotificationManager.IMPORTANCE_DEFAULT)
        // The timeout ends the notice with the window and never goes below 1 ms; for example,
        // untilMs 4000 at nowMs 5000 gives 1 ms, not a negative duration.
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .brand(context)
            .setContentTitle(
                text.getString(if (limit.monthly) R.string.home_limit_month_title
                               else R.string.home_limit_day_title),
            )
            .setContentText(
                text.getString(R.string.home_limit_body, text.formatPauseEnd(limit.untilMs, nowMs)),
            )
            .setContentIntent(openHome(context, NOTIFICATION_ID))
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setTimeoutAfter((limit.untilMs - nowMs).coerceAtLeast(1))
        if (!signedIn) {
            // Sign-in uses request code 7, so its PendingIntent stays apart from the tap intent,
            // which uses NOTIFICATION_ID.
            builder.addAction(
                0,
                text.getString(R.string.limit_sign_in),
                openHome(context, 7),
            )
        }
        return builder.build()
    }
}
