/*
 * Posts the "your agreement is needed" notice when the stored consent belongs to an older version
 * of the terms. The tap and the Review action both open Home, where the agree-again card asks for
 * consent. The notice uses the account channel under its own fixed id, so a repost replaces it.
 */
package org.cyretia.android.auth

import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import org.cyretia.android.R
import org.cyretia.android.notify.brand
import org.cyretia.android.notify.channel
import org.cyretia.android.notify.openHome
import org.cyretia.android.notify.post
import org.cyretia.android.onboarding.ConsentState
import org.cyretia.android.onboarding.ConsentStore
import org.cyretia.android.ui.inAppLanguage

/** The notice for a terms revision this copy has not been agreed to yet. */
public object ConsentNotice {
  /** Id 3: between the session-ended (2) and pause (4) notices. */
  const val NOTIFICATION_ID = 3

  /**
   * Posts the notice in the in-app language when consent is OUTDATED. Returns true if it was
   * posted; pending or current consent posts nothing.
   */
  public fun postIfOutdated(context: Context): Boolean {
    if (ConsentStore.of(context).snapshot().state != ConsentState.OUTDATED) return false
    val text = context.inAppLanguage()
    channel(
      context, SessionEndedNotifier.CHANNEL_ID,
      R.string.account_channel_name, R.string.account_channel_description,
      NotificationManager.IMPORTANCE_LOW,
    )
    val body = text.getString(R.string.consent_notice_body)
    val notification =
      NotificationCompat.Builder(context, SessionEndedNotifier.CHANNEL_ID)
        .brand(context)
        .setContentTitle(text.getString(R.string.consent_notice_title))
        .setContentText(body)
        .setStyle(NotificationCompat.BigTextStyle().bigText(body))
        .setContentIntent(openHome(context, NOTIFICATION_ID))
        .addAction(0, text.getString(R.string.consent_review), openHome(context, NOTIFICATION_ID))
        .setAutoCancel(true)
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .build()
    return post(context, NOTIFICATION_ID, notification)
  }
}
