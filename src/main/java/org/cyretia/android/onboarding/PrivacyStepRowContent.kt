/*
 * Draws the privacy step's top row: a back control at the start, a weighted spacer, and a text
 * button at the end that flips a swap flag owned by the caller.
 */
package org.cyretia.android.onboarding

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import org.cyretia.android.R
import org.cyretia.android.ui.components.ButtonKind
import org.cyretia.android.ui.components.OromoButton
import org.cyretia.android.ui.theme.OromoIcons

/**
 * Back arrow and language toggle row of the privacy step.
 */
@Composable
private fun RowScope.PrivacyStepRowContent(
    onBack: () -> Unit,
    oromo: Boolean,
    swappedDelegate: MutableState<Boolean>,
) {
    // Delegating to the passed MutableState means each tap writes the caller's state, so the
    // caller sees every flip and recomposes.
    var swapped by swappedDelegate
    BackArrow(onBack = onBack)
    // Weight 1f takes all the free width and pushes the toggle to the row's end.
    Spacer(Modifier.weight(1f))
    // The label resource is the opposite of the current flag; for example, oromo true selects
    // settings_language_en.
    val label = stringResource(if (oromo) R.string.settings_language_en else R.string.settings_language_om)
    // The label is wrapped in a longer phrase that replaces the button's spoken description for
    // screen readers.
    val a11y = stringResource(R.string.onb_privacy_read_in, label)
    OromoButton(
        label = label,
        onClick = { swapped = !swapped },
        modifier = Modifier.semantics { contentDescription = a11y },
        kind = ButtonKind.TEXT,
        leadingIcon = OromoIcons.translate,
    )
}
