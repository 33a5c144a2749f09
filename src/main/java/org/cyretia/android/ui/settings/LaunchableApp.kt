/*
 * Pairs an app's package name with its display label, and reads the launchable apps, their labels
 * and icons from the package manager. Lookups that fail, such as for an app since uninstalled,
 * are left out rather than thrown.
 */
package org.cyretia.android.ui.settings

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.core.graphics.drawable.toBitmap

data class LaunchableApp(val packageName: String, val label: String)

/** The apps a user can open from the launcher, as the blocked-apps screens show them. */
object LaunchableApps {
    /** Every package with a launcher activity, once each, sorted by label case-insensitively. */
    fun list(context: Context): List<LaunchableApp> {
        val pm = context.packageManager
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        return pm.queryIntentActivities(launcher, 0)
            .map { it.activityInfo.packageName }
            .distinct()
            .map { pkg -> LaunchableApp(pkg, labels(context, listOf(pkg))[pkg] ?: pkg) }
            .sortedBy { it.label.lowercase() }
    }

    /** Display labels by package; a package that is not installed has no entry. */
    fun labels(context: Context, packages: List<String>): Map<String, String> {
        val pm = context.packageManager
        return packages.mapNotNull { pkg ->
            runCatching { pkg to pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString() }.getOrNull()
        }.toMap()
    }

    /** The app's icon drawn at [px] × [px] pixels, or null when it cannot be loaded. */
    fun iconOf(context: Context, packageName: String, px: Int): Bitmap? =
        runCatching { context.packageManager.getApplicationIcon(packageName).toBitmap(px, px) }.getOrNull()
}
