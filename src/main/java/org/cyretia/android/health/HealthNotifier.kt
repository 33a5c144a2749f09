/*
 * Decides whether a health check should raise or clear the turn-on notice, then builds and posts
 * it. post is the entry point: a healthy snapshot goes to clear, and an unhealthy one must pass a
 * chain of gates before build runs and the notice is shown. Those gates are the mute flag,
 * unfinished setup, a disabled service with no unresolved force stop, and the rate limit. All
 * incident state lives in the shared "health" preferences that Heartbeat also writes: the reminder
 * count and the last post time, which only clear resets, plus the heartbeat and force-stop values
 * read as gates. The companion reads and writes the same file for the permission-asked and
 * reminders-wanted flags.
 */
package org.cyretia.android.health

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import org.cyretia.android.R
import org.cyretia.android.notify.NoticeReceiver
import org.cyretia.android.onboarding.ConsentStore
import org.cyretia.android.onboarding.OnboardingActivity
import org.cyretia.android.ui.inAppLanguage
import org.cyretia.android.ui.app.AppIntents
import org.cyretia.android.ui.app.AppRoute

/**
 * Posts the "tap to turn on" notice, and clears it when service is running again.
 * Reminders are rate-limited:
 *
 *  - one sound-and-vibration post when an incident starts, silent posts after,
 *  - a fixed number of reminders per incident ([MAX_REMINDERS]),
 *  - and at least [COOLDOWN_MS] between posts.
 *
 * The counters reset when service recovers, so the next incident alerts loudly
 * again. The user can also mute the reminders from the app ([remindersWanted]).
 *
 * Showing the notice needs POST_NOTIFICATIONS granted on 13+; without it the reminder
 * is still counted but not shown.
 */
class HealthNotifier(
    private val context: Context,
    private val sp: SharedPreferences =
        context.getSharedPreferences(Heartbeat.PREFS_NAME, Context.MODE_PRIVATE),
    private val nowMs: () -> Long = { System.currentTimeMillis() },
) {
    // Strings in the in-app chosen locale, not the raw OS one.
    private val strings = context.inAppLanguage()

    /**
     * Posts the notice for [snapshot]. Healthy → [clear]. Unhealthy → post subject to
     * rate limits, but never before the user has finished setup.
     *
     * Returns the notification built, or null if nothing was posted.
     */
    fun post(snapshot: HealthSnapshot): Notification? {
        // Both ENABLED_NOT_BOUND and DISABLED count as unhealthy; only RUNNING takes the clear
        // path.
        if (snapshot.isHealthy) {
            clear()
            return null
        }
        // The flag defaults to true, as in remindersWanted, so a user who never touched the
        // setting gets reminders.
        if (!sp.getBoolean(KEY_WANTED, true)) return null
        // Never nag a user who hasn't finished setting up or hasn't given consent.
        if (!everRan()) return null
        // A disabled service only reminds while a force stop is unresolved.
        if (snapshot.state == HealthState.DISABLED && !forceStopped()) return null

        // The rate limit is checked after the gates, so a muted or not-yet-set-up user spends none
        // of the incident's reminder budget.
        if (!isDue()) return null

        val sent = sp.getInt(KEY_SENT, 0)
        // The count is zero only for the first post since the last clear, and that is what selects
        // the loud variant in build.
        val firstOfIncident = sent == 0
        val notification = build(snapshot, isFirst = firstOfIncident)
        // The count and timestamp are written before the permission check, so a blocked reminder
        // also restarts the cooldown; apply() updates the in-memory values at once, so the next
        // isDue call sees them even before the disk write finishes.
        sp.edit().putInt(KEY_SENT, sent + 1).putLong(KEY_LAST_POST, nowMs()).apply()
        // On 13+ a denied permission skips showing the notice; the reminder still counts.
        val granted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        if (granted) {
            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
        }
        // A non-null result means the reminder was counted, not that it was shown, because the
        // notification is returned even when permission blocked it.
        return notification
    }

    /** Setup is complete: a heartbeat has been written and consent is accepted. */
    private fun everRan(): Boolean =
        sp.getLong("lastHeartbeatMs", 0L) > 0L && ConsentStore.of(context).isAccepted()

    /** A force stop the user has not yet resolved. */
    private fun forceStopped(): Boolean =
        sp.getBoolean(ExitReasons.KEY_UNRESOLVED, false)

    /** Cancels the notice and resets the incident counters: the next incident alerts loudly. */
    fun clear() {
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
        // Removing the keys rather than zeroing them lets post and isDue fall back to their 0
        // defaults, so the next unhealthy check is due at once and posts loudly.
        sp.edit().remove(KEY_SENT).remove(KEY_LAST_POST).apply()
    }

    // With COOLDOWN_MS at 24 h (86,400,000 ms): the first post at time T is always due; the second
    // is refused at T+23h (82,800,000 < 86,400,000) and allowed from T+24h; after the third, sent
    // is 3 and every call returns false until clear removes the count.
    private fun isDue(): Boolean {
        val sent = sp.getInt(KEY_SENT, 0)
        if (sent >= MAX_REMINDERS) return false // quiet until a fix→break cycle resets
        if (sent == 0) return true // the incident's first reminder is always due
        return nowMs() - sp.getLong(KEY_LAST_POST, 0L) >= COOLDOWN_MS
    }

    private fun build(snapshot: HealthSnapshot, isFirst: Boolean): Notification {
        // Recreating an existing channel only updates its name and description, so calling this on
        // every build keeps them in the current in-app language.
        createChannel()
        val body = when (snapshot.state) {
            HealthState.DISABLED -> R.string.health_notice_disabled
            else -> R.string.health_notice_not_responding
        }
        val open = AppIntents.open(context.applicationContext, AppRoute.HOME)
            // Opens the app on its health panel.
            .putExtra(EXTRA_OPEN_HEALTH, true)
        // Request code 0 here and 1 for the settings action keep the two activity PendingIntents
        // apart; FLAG_UPDATE_CURRENT makes a reused one carry the new extras.
        val pending = PendingIntent.getActivity(
            context, 0, open,
            // Immutable — a mutable PendingIntent is a hijack target.
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            // Tint the notice with the launcher background colour.
            .setColor(ContextCompat.getColor(context, R.color.ic_launcher_background))
            .setContentTitle(strings.getString(R.string.health_notice_title))
            .setContentText(strings.getString(body))
            .setStyle(NotificationCompat.BigTextStyle().bigText(strings.getString(body)))
            .setContentIntent(pending)
            // Straight to the system accessibility settings screen, one tap from the notice.
            .addAction(
                0,
                strings.getString(
                    when (snapshot.state) {
                        HealthState.DISABLED -> R.string.health_turn_on
                        else -> R.string.health_open_settings
                    },
                ),
                PendingIntent.getActivity(
                    context, 1,
                    OnboardingActivity.accessibilitySettingsIntent(context)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                ),
            )
            // Lets the user put the reminder off.
            .addAction(
                0,
                strings.getString(R.string.disclosure_not_now),
                NoticeReceiver.intent(
                    context,
                    NoticeReceiver.NOT_NOW,
                ),
            )
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
        // Only the first post of an incident makes sound; later posts land silent.
        builder.setSilent(!isFirst)
        // Every post reuses NOTIFICATION_ID, so a later reminder replaces the notice already
        // shown, and setOnlyAlertOnce keeps that update from alerting again.
        builder.setOnlyAlertOnce(!isFirst)
        // Priority takes effect only below Android 8; from 8 on, the channel's IMPORTANCE_DEFAULT
        // governs and setSilent does the quieting.
        builder.setPriority(
            if (isFirst) {
                NotificationCompat.PRIORITY_DEFAULT
            } else {
                NotificationCompat.PRIORITY_LOW
            },
        )
        return builder.build()
    }

    private fun createChannel() {
        // With no manager, no channel is created, but the builder still names CHANNEL_ID.
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val channel = NotificationChannel(
            CHANNEL_ID,
            strings.getString(R.string.health_channel_name),
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = strings.getString(R.string.health_channel_description)
        }
        manager.createNotificationChannel(channel)
    }

    companion object {
        const val CHANNEL_ID = "service_status"
        /**
         * post and clear both target this ID, so at most one notice exists and cancel removes
         * whichever reminder is showing.
         */
        const val NOTIFICATION_ID = 1
        /**
         * This is the same file Heartbeat writes, so the lastHeartbeatMs that everRan reads is
         * Heartbeat's own key.
         */
        const val PREFS_NAME = Heartbeat.PREFS_NAME
        private const val KEY_ASKED = "notificationPermissionAsked"
        private const val KEY_WANTED = "remindersWanted"
        private const val KEY_SENT = "remindersSent"
        private const val KEY_LAST_POST = "lastReminderMs"
        /** How many reminder nags per incident before going quiet until it resolves. */
        const val MAX_REMINDERS = 3
        /** How far apart reminder posts are rate-limited. */
        const val COOLDOWN_MS = 24 * 60 * 60 * 1000L
        const val EXTRA_OPEN_HEALTH = "OPEN_HEALTH"

        fun permissionAsked(context: Context): Boolean =
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_ASKED, false)

        fun setPermissionAsked(context: Context) =
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_ASKED, true).apply()

        /**
         * This reads the same KEY_WANTED that post checks, so muting takes effect at the next
         * check; setting it does not cancel a notice already showing.
         */
        fun remindersWanted(context: Context): Boolean =
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_WANTED, true)

        fun setRemindersWanted(context: Context, wanted: Boolean) =
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_WANTED, wanted).apply()
    }
}
