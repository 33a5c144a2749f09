/*
 * Draws a pill-shaped, two-option language picker. LanguageSwitch reads whether the current
 * resources are the Oromo locale and marks the matching Segment as selected. It gives the other
 * segment a handler that reports the new AppLanguage through onPick. Segment has no state of its
 * own and draws selection only from the flag it receives.
 */
package org.cyretia.android.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.booleanResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import org.cyretia.android.R
import org.cyretia.android.ui.settings.AppLanguage
import org.cyretia.android.ui.theme.LocalOromoColors
import org.cyretia.android.ui.theme.OromoIcons
import org.cyretia.android.ui.theme.OromoType

/**
 * Two-segment switch, English | Afaan Oromoo, for picking the app language.
 * Picking the language already in use does nothing.
 */
@Composable
private fun LanguageSwitch(onPick: (AppLanguage) -> Unit, modifier: Modifier = Modifier) {
    val c = LocalOromoColors.current
    // Selection comes from this resource value rather than local state, so a tap changes nothing
    // on screen until the configuration supplying this boolean changes.
    val oromo = booleanResource(R.bool.locale_is_oromo)
    // Clipping before the border keeps both segment backgrounds inside the circle. selectableGroup
    // lets accessibility services treat the segments as one radio group.
    Row(
        modifier = modifier
            .height(40.dp)
            .clip(CircleShape)
            .border(1.dp, c.outline, CircleShape)
            .selectableGroup(),
        verticalAlignment = Alignment.Top,
    ) {
        // The handler is rebuilt only when oromo or onPick changes. With oromo false it ignores
        // the tap.
        Segment(
            label = stringResource(R.string.settings_language_en),
            selected = !oromo,
            onClick = remember(oromo, onPick) { { if (oromo) onPick(AppLanguage.ENGLISH) } },
        )
        // A 1 dp divider in the outline colour, stretched to the 40 dp row height.
        Box(Modifier.width(1.dp).fillMaxHeight().background(c.outline))
        Segment(
            label = stringResource(R.string.settings_language_om),
            selected = oromo,
            onClick = remember(oromo, onPick) { { if (!oromo) onPick(AppLanguage.OROMO) } },
        )
    }
}

@Composable
private fun Segment(label: String, selected: Boolean, onClick: () -> Unit) {
    val c = LocalOromoColors.current
    // The icon and label share this colour, so the selected segment reads as one unit on the soft
    // accent.
    val fg = if (selected) c.onAccentSoft else c.ink
    Row(
        modifier = Modifier
            .fillMaxHeight()
            .background(if (selected) c.accentSoft else c.surface)
            .selectable(selected, onClick = onClick, role = Role.RadioButton)
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Its null contentDescription leaves the label and radio role to describe the segment.
        if (selected) {
            Icon(OromoIcons.check, contentDescription = null, modifier = Modifier.size(16.dp), tint = fg)
        }
        Text(label, color = fg, style = OromoType.label)
    }
}
