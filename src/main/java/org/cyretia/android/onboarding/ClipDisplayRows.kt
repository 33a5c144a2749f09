/*
 * Lays out three ClipRow entries from string resources in fixed order; the caller's spot lookup is
 * asked only for the key dl.
 */
package org.cyretia.android.onboarding

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import org.cyretia.android.R

/** Display, text color and Downloaded rows; the Downloaded row carries the "dl" spot. */
@Composable
private fun ClipDisplayRows(spot: (String) -> Modifier) {
    ClipRow(stringResource(R.string.onb_clip_display))
    ClipRow(stringResource(R.string.onb_clip_color))
    // Only this row gets a third argument, the app name; the first two rows pass just a label.
    ClipRow(stringResource(R.string.onb_clip_downloaded), spot("dl"), stringResource(R.string.app_name))
}
