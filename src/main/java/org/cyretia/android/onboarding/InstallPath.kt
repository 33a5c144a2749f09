/*
 * Classifies the app's install source from the installer package name: the Play Store's name gives
 * PLAY, and any other name or null gives SIDELOAD.
 */
package org.cyretia.android.onboarding

import android.content.Context

// How this copy of the app was installed.
enum class InstallPath {
    PLAY, SIDELOAD, UNKNOWN;

    companion object {
        /**
         * The query runs inside detectFrom's try, so an exception it throws becomes UNKNOWN.
         */
        fun detect(context: Context): InstallPath = detectFrom {
            context.packageManager.getInstallerPackageName(context.packageName)
        }

        // The installer question is injected; any failure while asking it
        // yields UNKNOWN.
        internal fun detectFrom(installer: () -> String?): InstallPath = try {
            if (installer() == PLAY_STORE) PLAY else SIDELOAD
        } catch (e: Exception) {
            UNKNOWN
        }

        const val PLAY_STORE = "com.android.vending"
    }
}
