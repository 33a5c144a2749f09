/*
 * Builds settings-screen targets from a fixed candidate list, where each candidate is an intent
 * factory plus a string resource of written steps. Only candidates whose intent resolves to an
 * exported activity are kept. pick takes the first resolving candidate in list order whatever the
 * device's maker, targetFor limits the search to one maker, and all returns every resolving one.
 * Each path ends with the app details screen, so callers always get at least one target. open then
 * launches a target and, if starting it throws, tries the app details screen once.
 */
package org.cyretia.android.health

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.annotation.StringRes
import org.cyretia.android.R
import org.cyretia.android.log.AppLog

/**
 * Finds a vendor battery or autostart screen that resolves on this device, and falls back to the
 * app details screen when none of the candidates do.
 */
class OemResolver(private val context: Context) {

    /** The first maker screen that resolves, or the app details screen. */
    fun pick(): OemTarget =
        CANDIDATES.asSequence().map { it.toTarget(context) }
            .firstOrNull { it.intent.resolves(context) } ?: appDetails(context)

    /** The given maker's own screen if it resolves, otherwise the app details screen. */
    fun targetFor(maker: Maker): OemTarget {
        // Only the first candidate for the maker is considered; ANY has no candidate, so it always
        // gets the app details screen.
        val target = CANDIDATES.firstOrNull { it.maker == maker }
            ?.toTarget(context)?.takeIf { it.intent.resolves(context) }
        return target ?: appDetails(context)
    }

    /** Every maker screen that resolves, then the one that always does. */
    fun all(): List<OemTarget> =
        CANDIDATES.map { it.toTarget(context) }.filter { it.intent.resolves(context) } +
            appDetails(context)

    /**
     * Pairs a maker with a deferred intent builder, so the intent and the step text are made with
     * the caller's context each time toTarget runs.
     */
    private data class Candidate(
        val maker: Maker,
        val build: (Context) -> Intent,
        @StringRes val steps: Int,
    ) { fun toTarget(context: Context) = OemTarget(build(context), context.getString(steps)) }

    companion object {
        /**
         * List order sets pick's priority and the order of all, so a device that carries several
         * vendor apps gets the earliest listed one.
         */
        private val CANDIDATES = listOf(
            // Samsung's screen is reached by action and package rather than by component name.
            Candidate(Maker.SAMSUNG, {
                Intent("com.samsung.android.sm.ACTION_OPEN_CHECKABLE_LISTACTIVITY")
                    .setPackage("com.samsung.android.lool")
                    .putExtra("activity_type", 2)
            }, R.string.oem_steps_samsung),
            Candidate(
                Maker.XIAOMI,
                component(
                    "com.miui.securitycenter",
                    "com.miui.permcenter.autostart.AutoStartManagementActivity",
                ),
                R.string.oem_steps_xiaomi,
            ),
            Candidate(
                Maker.HUAWEI,
                component(
                    "com.huawei.systemmanager",
                    "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
                ),
                R.string.oem_steps_huawei,
            ),
            Candidate(
                Maker.OPPO,
                component(
                    "com.coloros.safecenter",
                    "com.coloros.safecenter.permission.startup.StartupAppListActivity",
                ),
                R.string.oem_steps_oppo,
            ),
            Candidate(
                Maker.VIVO,
                component(
                    "com.vivo.permissionmanager",
                    "com.vivo.permissionmanager.activity.BgStartUpManagerActivity",
                ),
                R.string.oem_steps_vivo,
            ),
            Candidate(
                Maker.TRANSSION,
                component(
                    "com.transsion.phonemaster",
                    "com.cyin.himgr.autostart.AutoStartActivity",
                ),
                R.string.oem_steps_transsion,
            ),
        )

        /**
         * Returns a builder rather than an intent, so each call makes a fresh explicit intent.
         */
        private fun component(pkg: String, cls: String): (Context) -> Intent =
            { Intent().setComponent(ComponentName(pkg, cls)) }

        /**
         * Targets this app's own details page through a package URI and is marked isFallback, so
         * open does not try it a second time.
         */
        fun appDetails(context: Context) = OemTarget(
            intent = Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.packageName, null),
            ),
            writtenSteps = context.getString(R.string.oem_steps_app_details),
            isFallback = true,
        )

        /**
         * Returns true once either the target or the fallback has started; at most two launches
         * are tried.
         */
        fun open(context: Context, target: OemTarget): Boolean {
            if (tryStart(context, target.intent)) return true
            // Fall back to the app details screen, unless that was the target already.
            if (target.isFallback || !tryStart(context, appDetails(context).intent)) return false
            return true
        }

        // Resolving does not guarantee a launch succeeds, so the launch itself is the final check.
        private fun tryStart(context: Context, intent: Intent): Boolean {
            // Only RuntimeException is caught, which covers ActivityNotFoundException and
            // SecurityException; a failure is logged as a warning and reported as false.
            return try {
                context.startActivity(intent)
                true
            } catch (e: RuntimeException) {
                AppLog.w("OromoHealth", "oem target did not open", e)
                false
            }
        }

        // True only if the intent resolves to an exported activity.
        private fun Intent.resolves(context: Context): Boolean =
            context.packageManager.resolveActivity(this, 0)?.activityInfo?.exported == true
    }
}
