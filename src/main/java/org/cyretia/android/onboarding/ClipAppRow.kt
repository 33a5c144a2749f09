/*
 * Renders one ClipRow labelled with the app name, asking the caller's spot lookup for the key app.
 */
package org.cyretia.android.onboarding

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import org.cyretia.android.R

/** The app's own row, highlighted; it carries the "app" spot. */
@Composable
private fun ClipAppRow(spot: (String) -> Modifier) {
    // Also passes the off text and a true flag, which the other clip rows shown here never pass.
    ClipRow(stringResource(R.string.app_name), spot("app"), stringResource(R.string.onb_turnon_off), true)
}
