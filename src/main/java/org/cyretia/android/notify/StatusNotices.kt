/*
 * Shared helpers for every notice. brand sets the small icon and accent colour, and openHome
 * builds the tap intent into the app's Home route. channel registers a notification channel with
 * strings in the in-app language, and post sends a notice only when the platform permits it. Each
 * notice object calls channel before building and post when delivering.
 */
package org.cyretia.android.notify

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import org.cyretia.android.R
import org.cyretia.android.ui.inAppLanguage
import org.cyretia.android.ui.app.AppIntents
import org.cyretia.android.ui.app.AppRoute

internal fun NotificationCompat.Builder.brand(context: Context): NotificationCompat.Builder =
    setSmallIcon(R.drawable.ic_notification)
        .setColor(ContextCompat.getColor(context, R.color.ic_launcher_background))

/** Tapping any notice opens the app at Home. */
internal fun openHome(context: Context, requestCode: Int): PendingIntent = PendingIntent.getActivity(
    context,
    requestCode,
    AppIntents.open(context.applicationContext, AppRoute.HOME),
    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
)

internal fun channel(
    context: Context,
    id: String,
    name: Int,
    description: Int,
    importance: Int,
) {
    val text = context.inAppLanguage()
    // Creating a channel whose id already exists updates its name and description but leaves its
    // importance unchanged. Calling this on every build therefore keeps the labels in the current
    // language.
    val manager = context.getSystemService(NotificationManager::class.java) ?: return
    manager.createNotificationChannel(
        NotificationChannel(id, text.getString(name), importance).apply {
            this.description = text.getString(description)
        },
    )
}

/**
 * Posts if the OS admits us.
 *
 * @return false when the notification permission is missing and nothing was posted, so callers
 *   must not write their mark.
 */
internal fun post(context: Context, id: Int, notification: Notification): Boolean {
    // Below Android 13 (TIRAMISU) there is no runtime notification permission, so posting is
    // treated as allowed.
    val granted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        ContextCompat.checkSelfPermission(
            context, Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
    if (granted) NotificationManagerCompat.from(context).notify(id, notification)
    return granted
}
