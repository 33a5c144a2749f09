/*
 * Draws a static, decorative picture of the system keyboard settings for onboarding. It shows a
 * caption, the app's icon and name with an off-status line, and a highlighted row whose switch is
 * always drawn off. All colours come from the app theme, and all text comes from string resources.
 */
package org.cyretia.android.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import org.cyretia.android.R
import org.cyretia.android.ui.components.AppIcon
import org.cyretia.android.ui.components.OromoSwitch
import org.cyretia.android.ui.theme.LocalOromoColors
import org.cyretia.android.ui.theme.OromoType

// Decorative mock-up of the system keyboard settings: a card with the app icon,
// the app name and a highlighted switch row. Hidden from accessibility services.
@Composable
private fun SwitchIllustration() {
    // The palette is read once here, and every layer below takes its colours from it.
    val c = LocalOromoColors.current
    // The order of modifiers matters: clip comes before background so the fill gets round corners,
    // and padding comes after it so the 12dp inset stays inside the coloured area. An empty
    // clearAndSetSemantics block also removes the semantics of every child, so none of the texts
    // or the switch below is announced.
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(28.dp))
                .background(c.surfaceContainer)
                .padding(12.dp)
                .clearAndSetSemantics { },
        contentAlignment = Alignment.TopStart,
    ) {
        // The outer container's 12dp padding leaves a band of surfaceContainer around this raised
        // inner card.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(c.surfaceRaised)
                    .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                text = stringResource(R.string.onb_turnon_crumb),
                color = c.inkMuted,
                style = OromoType.caption,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AppIcon(size = 32.dp)
                Column(verticalArrangement = Arrangement.Top) {
                    Text(
                        text = stringResource(R.string.app_name),
                        color = c.ink,
                        style = OromoType.bodyLg,
                    )
                    Text(
                        text = stringResource(R.string.onb_turnon_off),
                        color = c.inkMuted,
                        style = OromoType.caption,
                    )
                }
            }
            // The clip, background and border all use the same 12dp shape, so the soft fill and
            // the 2dp accent outline line up at the corners.
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(c.accentSoft)
                        .border(2.dp, c.accent, RoundedCornerShape(12.dp))
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the label all the free width and pushes the switch to the row's
                // end.
                Text(
                    text = stringResource(R.string.onb_turnon_use),
                    modifier = Modifier.weight(1f),
                    color = c.onAccentSoft,
                    style = OromoType.bodyLg,
                )
                // The switch is fixed to off and gets no change handler, so a tap has nothing to
                // report.
                OromoSwitch(checked = false, onCheckedChange = null)
            }
        }
    }
}
