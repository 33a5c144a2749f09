package org.cyretia.android.ui

import android.content.SharedPreferences
import org.cyretia.android.net.ConfigApi
import org.cyretia.android.net.RemoteConfig

/** Refreshes the remote config and returns its status for the log. */
internal suspend fun refreshConfigStatus(api: ConfigApi, prefs: SharedPreferences, now: Long): String =
    RemoteConfig.refresh(api, prefs, "1.0.5", now)
