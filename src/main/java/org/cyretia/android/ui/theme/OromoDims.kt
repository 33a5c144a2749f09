/*
 * Fixed dp values the app's components share: list row heights and corner radii.
 */
package org.cyretia.android.ui.theme

import androidx.compose.ui.unit.dp

/** The app's shared metrics, so the components use the same numbers. */
object OromoDims {
    /** Minimum height of a one-line list row, and of a row with a supporting line. */
    val listH = 56.dp
    val listTallH = 72.dp

    /** Snackbars. */
    val radiusSm = 8.dp
    /** Dialogs. */
    val radiusLg = 28.dp
    /** The top corners of bottom sheets. */
    val radiusSheet = 28.dp
}
