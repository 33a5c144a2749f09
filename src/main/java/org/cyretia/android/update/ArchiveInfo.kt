/*
 * Reads the package name and version code out of a downloaded APK through the package manager,
 * so ApkUpdater can check that the file is a newer build of this app before installing it.
 */
package org.cyretia.android.update

import android.content.Context
import android.os.Build
import java.io.File

/** What an APK file declares about itself. */
data class ArchiveInfo(
    val packageName: String,
    val versionCode: Long,
)

/** The [apk]'s package name and version code, or null when it cannot be parsed as a package. */
fun readArchive(context: Context, apk: File): ArchiveInfo? {
    val info = context.packageManager.getPackageArchiveInfo(apk.path, 0) ?: return null
    // longVersionCode (API 28) also carries the major part; below that only versionCode exists.
    val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        info.longVersionCode
    } else {
        @Suppress("DEPRECATION")
        info.versionCode.toLong()
    }
    return ArchiveInfo(info.packageName, code)
}
