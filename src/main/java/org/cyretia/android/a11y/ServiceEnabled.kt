/*
 * Reports whether OromoAccessibilityService is enabled, in two ways. inSettings reads the secure
 * settings that the user toggles. isRunning asks AccessibilityManager for its list of enabled
 * services. Both compare against the one ComponentName built by component.
 */
package org.cyretia.android.a11y

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.ComponentName
import android.content.Context
import android.provider.Settings
import android.text.TextUtils
import android.view.accessibility.AccessibilityManager

object ServiceEnabled {
    fun component(context: Context): ComponentName =
        ComponentName(context, OromoAccessibilityService::class.java)

    fun inSettings(context: Context): Boolean {
        // A missing ACCESSIBILITY_ENABLED value defaults to 1, so only a stored value other than 1
        // rules the service out here.
        if (Settings.Secure.getInt(context.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1) != 1) {
            return false
        }
        val enabled = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
        ) ?: return false
        val us = component(context)
        // The setting holds flattened component names joined by ':'. An entry that fails to parse
        // gives null and never matches.
        val splitter = TextUtils.SimpleStringSplitter(':').apply { setString(enabled) }
        return splitter.any { ComponentName.unflattenFromString(it) == us }
    }

    fun isRunning(context: Context): Boolean {
        val am = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
            ?: return false
        val us = component(context)
        return am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
            .orEmpty()
            .any { it.isUs(us) }
    }

    /** Matches the descriptor component (if exposed) else the resolved service info. */
    private fun AccessibilityServiceInfo.isUs(us: ComponentName): Boolean {
        // When the info has an id, that id alone decides the match, with no fallback to
        // resolveInfo.
        id?.let { return ComponentName.unflattenFromString(it) == us }
        val si = resolveInfo?.serviceInfo ?: return false
        return ComponentName(si.packageName, si.name) == us
    }
}
