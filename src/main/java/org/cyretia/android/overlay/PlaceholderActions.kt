/*
 * Renders the drawer's dismiss and accept action buttons from string resources, with click
 * handlers that do nothing.
 */
package org.cyretia.android.overlay

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import org.cyretia.android.R

@Composable
internal fun PlaceholderActions() {
    TextAction(stringResource(R.string.drawer_dismiss)) {}
    FilledAction(stringResource(R.string.drawer_accept), false) {}
}
