/*
 * Lists the top-level destinations and reads one back from the string extra that an intent
 * carries.
 */
package org.cyretia.android.ui.app

import android.content.Intent

/**
 * The top-level destinations as a wire value. The value is what the
 * activity-starting intent carries in [EXTRA].
 */
enum class AppRoute(val path: String) {
    HOME("home"),
    DICTIONARY("dictionary"),
    SETTINGS("settings"),
    ;

    companion object {
        const val EXTRA = "org.cyretia.android.ROUTE"

        fun of(intent: Intent?): AppRoute? {
            val wanted = intent?.getStringExtra(EXTRA) ?: return null
            // Matching is exact and case-sensitive, so an unknown string yields null rather than a
            // default route.
            return entries.firstOrNull { it.path == wanted }
        }
    }
}
