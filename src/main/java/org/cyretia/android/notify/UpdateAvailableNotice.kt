/*
 * Announces a newer advertised version once. maybePost asks RemoteConfig for a version newer than
 * the installed one and defers to an active update gate. It then compares that version with the
 * last announced one, stored in the "notices" preferences, before posting. build assembles a plain
 * notice that opens Home.
 */
package org.cyretia.android.notify

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import org.cyretia.android.R
import org.cyretia.android.net.RemoteConfig
import org.cyretia.android.ui.inAppLanguage

/**
 * "A newer version exists" — and nothing more. The notice only describes and opens the app;
 * it never downloads or installs anything.
 *
 * Frequency rule: one notice per offered version, then silence.
 */
object UpdateAvailableNotice {
    const val CHANNEL_ID = "updates"

    const val NOTIFICATION_ID = 9

    private const val PREFS = "notices"
    /**
     * Holds the version string last announced, under its own key in the notices file that the
     * other notices' marks also use.
     */
    const val KEY_NOTIFIED = "update.availableNotified"

    /**
     * @param installed the version currently running.
     * @return what got posted, or null: no newer version advertised, the update gate is still
     *   active, or the mark already covers this version.
     */
    fun maybePost(
        context: Context,
        prefs: SharedPreferences,
        installed: String,
        nowMs: Long = System.currentTimeMillis(),
    ): Notification? {
        val latest = RemoteConfig.newerLatest(prefs, installed)
        // With nothing newer advertised, the notice is cancelled but the mark stays, so the same
        // version offered again stays silent.
        if (latest == null) {
            NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
            return null
        }
        // The update gate takes precedence. No mark is written here, so this notice can still
        // post on a later run once the gate has cleared.
        if (RemoteConfig.updateUntil(prefs, nowMs) != null) return null

        val notices = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Example: with mark "2.1", latest "2.1" returns null, while latest "2.2" posts and, if
        // permitted, moves the mark to "2.2".
        if (notices.getString(KEY_NOTIFIED, null) == latest) return null

        val notification = build(context, latest)
        // The mark is written only after a successful post, so a denied post is tried again on the
        // next call; the built notice is returned regardless.
        if (post(context, NOTIFICATION_ID, notification)) {
            notices.edit().putString(KEY_NOTIFIED, latest).apply()
        }
        return notification
    }

    fun cancel(context: Context) {
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
    }

    fun build(context: Context, version: String): Notification {
        val text = context.inAppLanguage()
        channel(
            context, CHANNEL_ID,
            R.string.updates_channel_name, R.string.updates_channel_description,
            NotificationManager.IMPORTANCE_DEFAULT,
        )
        return NotificationCompat.Builder(context, CHANNEL_ID)
            .brand(context)
            .setContentTitle(text.getString(R.string.update_available_notice_title, version))
            .setContentText(text.getString(R.string.update_available_notice_body))
            .setContentIntent(openHome(context, NOTIFICATION_ID))
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .build()
    }
}
