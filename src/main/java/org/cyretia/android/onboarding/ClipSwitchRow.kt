/*
 * Draws a pill-shaped row holding a label and an OromoSwitch, then a plain shortcut ClipRow below
 * it. The on flag sets both the switch's checked state and the row's background, so the two always
 * agree. The switch gets no change callback, and only the key sw is asked of the spot lookup.
 */
package org.cyretia.android.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.cyretia.android.R
import org.cyretia.android.ui.components.OromoSwitch
import org.cyretia.android.ui.theme.OromoColors

/** The "use" row with its switch (the spot) and the shortcut row. */
@Composable
private fun ClipSwitchRow(
    on: Boolean,
    colors: OromoColors,
    spot: (String) -> Modifier,
) {
    // Clipping comes before the background so the fill follows the 28 dp corners, which at the 56
    // dp minimum height give fully round ends.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clip(RoundedCornerShape(28.dp))
            .background(if (on) colors.accentSoft else colors.surfaceContainerHigh)
            .padding(start = 20.dp, end = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the label all leftover width, pushing the switch to the end.
        Text(
            stringResource(R.string.onb_turnon_use),
            Modifier.weight(1f),
            color = colors.ink,
            fontSize = 16.sp,
            lineHeight = 20.sp,
        )
        // The step's spot marks the switch itself.
        OromoSwitch(checked = on, onCheckedChange = null, modifier = spot("sw"))
    }
    // Passing null for the spot leaves this row unmarked.
    ClipRow(stringResource(R.string.onb_clip_shortcut), null, stringResource(R.string.onb_turnon_off))
}
