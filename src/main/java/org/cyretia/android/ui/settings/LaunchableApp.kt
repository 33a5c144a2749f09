/*
 * Pairs an app's package name with its display label.
 */
package org.cyretia.android.ui.settings

data class LaunchableApp(val packageName: String, val label: String)
