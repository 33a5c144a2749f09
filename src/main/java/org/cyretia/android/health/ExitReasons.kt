/*
 * Reads the platform's record of how this app's processes ended (API 30+) and reports a force
 * stop that has not been handled yet. The time of the newest force stop seen is kept in the
 * preferences the caller passes, so each one is reported once. A new one also sets
 * forceStopUnresolved in the shared "health" preferences, where HealthNotifier reads it as the
 * gate for the disabled-service reminder; resolve removes it once the service runs again.
 */
package org.cyretia.android.health

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import org.cyretia.android.log.AppLog

/** Force stops of this app, as the platform recorded them. */
object ExitReasons {
    private const val TAG = "OromoHealth"

    /** In the caller's preferences: epoch ms of the newest force stop already reported. */
    const val KEY_SEEN = "health.forceStopSeenMs"

    /** In the "health" preferences: a force stop the user has not resolved yet. */
    const val KEY_UNRESOLVED = "forceStopUnresolved"

    /**
     * True when the exit history holds a force stop newer than the one last reported through
     * [prefs]; that one is then recorded, and the force stop is marked unresolved. Always false
     * below API 30, where the platform keeps no exit history.
     */
    fun isNewForceStop(context: Context, prefs: SharedPreferences): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false
        val am = context.getSystemService(ActivityManager::class.java) ?: return false
        // pid 0 and maxNum 0 ask for every recorded exit of this package.
        val latest = runCatching { am.getHistoricalProcessExitReasons(context.packageName, 0, 0) }
            .getOrElse {
                AppLog.w(TAG, "exit reasons unreadable", it)
                emptyList()
            }
            .filter { it.reason == ApplicationExitInfo.REASON_USER_REQUESTED }
            .maxOfOrNull { it.timestamp } ?: return false
        if (latest <= prefs.getLong(KEY_SEEN, 0L)) return false
        prefs.edit().putLong(KEY_SEEN, latest).apply()
        health(context).edit().putBoolean(KEY_UNRESOLVED, true).apply()
        AppLog.i(TAG, "force stop found at=$latest")
        return true
    }

    /** A force stop is marked and not yet resolved. */
    fun unresolved(context: Context): Boolean = health(context).getBoolean(KEY_UNRESOLVED, false)

    /** The service runs again: the force stop no longer explains anything. */
    fun resolve(context: Context) {
        val sp = health(context)
        if (sp.contains(KEY_UNRESOLVED)) sp.edit().remove(KEY_UNRESOLVED).apply()
    }

    private fun health(context: Context): SharedPreferences =
        context.getSharedPreferences(Heartbeat.PREFS_NAME, Context.MODE_PRIVATE)
}
