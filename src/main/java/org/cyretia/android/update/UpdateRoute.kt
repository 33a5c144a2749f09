/*
 * Picks one update destination from the install path, optional APK and optional page URL, for the
 * caller to act on.
 */
package org.cyretia.android.update

import org.cyretia.android.net.ApkInfo
import org.cyretia.android.onboarding.InstallPath

/**
 * Where an "Update" action should go, decided purely from the install path and update info.
 * Play installs are always sent to the Play listing; other installs update the APK in-app,
 * or open the release page (falling back to the Play listing) when no APK is offered.
 */
sealed interface UpdateRoute {
    /** Open [url] in an external app. */
    data class Open(val url: String) : UpdateRoute

    /** In-app update for [apk]. */
    data class Apk(val apk: ApkInfo) : UpdateRoute

    companion object {
        /**
         * Branches are tested top to bottom, so a Play install that also has an APK still yields
         * Open, never Apk.
         */
        fun of(path: InstallPath, apk: ApkInfo?, pageUrl: String?): UpdateRoute = when {
            path == InstallPath.PLAY -> Open("https://play.google.com/store/apps/details?id=org.cyretia.android")
            // Reached only for non-Play paths; with apk and pageUrl both null, the result falls
            // back to the Play listing URL.
            apk != null -> Apk(apk)
            else -> Open(pageUrl ?: "https://play.google.com/store/apps/details?id=org.cyretia.android")
        }
    }
}
