/*
 * Runs the config refresh on the IO dispatcher and then logs its status on the calling context.
 */
package org.cyretia.android.ui

import android.content.SharedPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.cyretia.android.log.AppLog
import org.cyretia.android.net.ConfigApi

/**
 * Fetches the remote config when the app opens, off the main thread,
 * and logs the resulting status.
 */
private suspend fun fetchConfigOnOpen(api: ConfigApi, prefs: SharedPreferences, now: Long) {
    // The log line follows only a completed refresh, because an exception from refreshConfigStatus
    // propagates and skips it.
    val status = withContext(Dispatchers.IO) { refreshConfigStatus(api, prefs, now) }
    AppLog.i("OromoRemote", "remote open config=$status")
}
