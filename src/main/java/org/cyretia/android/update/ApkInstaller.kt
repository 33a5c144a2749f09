package org.cyretia.android.update

import java.io.File

/**
 * Hands a verified APK to the system installer. The outcome arrives later through
 * [ApkUpdater.onInstallStatus]; a failure to hand it over is thrown.
 */
interface ApkInstaller {
    fun install(apk: File)
}
