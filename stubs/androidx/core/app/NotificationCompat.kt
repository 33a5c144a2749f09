/*
 * Stand-in for androidx.core.app.NotificationCompat (androidx core is not served here): a thin
 * builder over the framework's Notification.Builder, so what it builds is a real Notification
 * that NotificationManager (and Robolectric's shadow of it) sees as posted. Only the members the
 * app calls.
 */
package androidx.core.app

import android.app.Notification
import android.app.PendingIntent
import android.content.Context

@Suppress("DEPRECATION")
object NotificationCompat {
    const val PRIORITY_LOW = Notification.PRIORITY_LOW
    const val PRIORITY_DEFAULT = Notification.PRIORITY_DEFAULT
    const val CATEGORY_STATUS = Notification.CATEGORY_STATUS

    /** Builds a notification for [channelId] through the framework builder. */
    class Builder(context: Context, channelId: String) {
        private val builder = Notification.Builder(context, channelId)

        fun setSmallIcon(icon: Int): Builder = apply { builder.setSmallIcon(icon) }
        fun setColor(argb: Int): Builder = apply { builder.setColor(argb) }
        fun setContentTitle(title: CharSequence?): Builder = apply { builder.setContentTitle(title) }
        fun setContentText(text: CharSequence?): Builder = apply { builder.setContentText(text) }
        fun setStyle(style: Style?): Builder = apply { builder.setStyle(style?.platform()) }
        fun setContentIntent(intent: PendingIntent?): Builder = apply { builder.setContentIntent(intent) }
        fun setAutoCancel(autoCancel: Boolean): Builder = apply { builder.setAutoCancel(autoCancel) }
        fun setPriority(priority: Int): Builder = apply { builder.setPriority(priority) }
        fun setCategory(category: String?): Builder = apply { builder.setCategory(category) }
        fun setSilent(silent: Boolean): Builder = apply { builder.setSilent(silent) }
        fun setOnlyAlertOnce(onlyAlertOnce: Boolean): Builder = apply { builder.setOnlyAlertOnce(onlyAlertOnce) }
        fun setOngoing(ongoing: Boolean): Builder = apply { builder.setOngoing(ongoing) }
        fun setTimeoutAfter(durationMs: Long): Builder = apply { builder.setTimeoutAfter(durationMs) }

        fun addAction(icon: Int, title: CharSequence?, intent: PendingIntent?): Builder =
            apply { builder.addAction(icon, title, intent) }

        fun build(): Notification = builder.build()
    }

    /** A style applied to the notification when it is built. */
    abstract class Style {
        internal abstract fun platform(): Notification.Style
    }

    /** Shows the whole of a long text when the notification is expanded. */
    class BigTextStyle : Style() {
        private var text: CharSequence? = null

        fun bigText(cs: CharSequence?): BigTextStyle = apply { text = cs }

        override fun platform(): Notification.Style = Notification.BigTextStyle().bigText(text)
    }
}
