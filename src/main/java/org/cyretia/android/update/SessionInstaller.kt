/*
 * Installs an APK through a PackageInstaller session: it creates a full-install session, streams
 * the file into it and commits it with a broadcast to InstallStatusReceiver, which forwards the
 * system's answer (including the consent intent) to ApkUpdater. A session that fails before the
 * commit is abandoned so it does not linger.
 */
package org.cyretia.android.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import java.io.File

/** [ApkInstaller] over the platform's [PackageInstaller]. */
class SessionInstaller(context: Context) : ApkInstaller {
    private val app = context.applicationContext

    override fun install(apk: File) {
        val installer = app.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(app.packageName)
        params.setSize(apk.length())
        val id = installer.createSession(params)
        installer.openSession(id).use { session ->
            try {
                apk.inputStream().use { input ->
                    session.openWrite(APK_NAME, 0, apk.length()).use { out ->
                        input.copyTo(out)
                        session.fsync(out)
                    }
                }
                // The installer fills in the status extras, so the PendingIntent must be mutable
                // (the flag exists from API 31; before that every PendingIntent is).
                val mutable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
                val status = PendingIntent.getBroadcast(
                    app,
                    id,
                    Intent(app, InstallStatusReceiver::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT or mutable,
                )
                session.commit(status.intentSender)
            } catch (e: Exception) {
                session.abandon()
                throw e
            }
        }
    }

    private companion object {
        const val APK_NAME = "base.apk"
    }
}
