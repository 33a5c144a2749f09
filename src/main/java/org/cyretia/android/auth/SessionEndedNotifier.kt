/*
 * Builds and posts a local notification that opens the app at a chosen route. The one-argument
 * post fills in localized session-ended text and the settings route, then calls the general post.
 * That post checks permission and the enabled state, ensures the low-importance channel exists,
 * wraps AppIntents.open in a PendingIntent using the id as its request code, and notifies under
 * that id. Reposting with the same id replaces the earlier notice and its route.
 */
package org.cyretia.android.auth

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import org.cyretia.android.ui.app.AppIntents
import org.cyretia.android.ui.app.AppRoute
import org.cyretia.android.ui.inAppLanguage

/**
 * Posts the "your session ended" local notification on the "account" channel.
 */
public object SessionEndedNotifier {
  const val CHANNEL_ID = "account"
  /**
   * A fixed id, so repeated session-ended notices replace one another instead of stacking.
   */
  const val NOTIFICATION_ID = 2

  /**
   * Posts the session-ended notice in the in-app language, opening the settings
   * route on tap. Returns true if the notification was posted.
   */
  public fun post(context: Context): Boolean =
    post(
      context = context,
      id = NOTIFICATION_ID,
      title = context.inAppLanguage().getString(org.cyretia.android.R.string.account_notice_title),
      body = context.inAppLanguage().getString(org.cyretia.android.R.string.signin_session_ended),
      route = AppRoute.SETTINGS,
    )

  /**
   * Posts a local notification with the given [id], [title]/[body], and a
   * tap-target [route] opened via [AppIntents.open]. Returns false without
   * posting when notifications are not permitted or are disabled.
   */
  public fun post(
    context: Context,
    id: Int,
    title: String,
    body: String,
    route: AppRoute = AppRoute.HOME,
  ): Boolean {
    // The runtime POST_NOTIFICATIONS permission exists only from API 33 (TIRAMISU); below that no
    // grant is needed, so permitted is true.
    val permitted =
      Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
        PackageManager.PERMISSION_GRANTED
    if (!permitted || !NotificationManagerCompat.from(context).areNotificationsEnabled()) return false

    // Creating an existing channel doesn't duplicate it; the platform updates its name and
    // description, so they follow the current in-app language.
    context.getSystemService(NotificationManager::class.java)?.apply {
      createNotificationChannel(
        NotificationChannel(
          CHANNEL_ID,
          context.inAppLanguage().getString(org.cyretia.android.R.string.account_channel_name),
          NotificationManager.IMPORTANCE_LOW,
        ).apply { description = context.inAppLanguage().getString(org.cyretia.android.R.string.account_channel_description) },
      )
    }

    // Tapping the notification opens the app at the given route.
    val openApp =
      PendingIntent.getActivity(
        context,
        id,
        AppIntents.open(context.applicationContext, route),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )

    // Low priority matches the channel's low importance on pre-channel devices; auto-cancel
    // removes the notice once tapped.
    val notification =
      NotificationCompat.Builder(context, CHANNEL_ID)
        .setSmallIcon(org.cyretia.android.R.drawable.ic_notification)
        .setColor(ContextCompat.getColor(context, org.cyretia.android.R.color.ic_launcher_background))
        .setContentTitle(title)
        .setContentText(body)
        .setStyle(NotificationCompat.BigTextStyle().bigText(body))
        .setContentIntent(openApp)
        .setAutoCancel(true)
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .build()

    // True means notify was issued; areNotificationsEnabled checks only the app-wide switch, not
    // whether this channel is muted.
    NotificationManagerCompat.from(context).notify(id, notification)
    return true
  }
}
