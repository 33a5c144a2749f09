/*
 * Lists the settings sub-screens, whose path strings all begin with the settings route's own path.
 */
package org.cyretia.android.ui.app

/** Settings sub-routes, each identified by its path under `settings/`. */
enum class SettingsDetail(val path: String) {
    BLOCKED("settings/blocked"),
    ACCOUNT("settings/account"),
    BATTERY("settings/battery"),
    ABOUT("settings/about"),
    FEEDBACK("settings/feedback"),
}
