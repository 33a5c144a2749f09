/*
 * Builds the last onboarding page by passing a content slot and an actions slot to OnboardingPage.
 * Theme colors come from the composition. The two buttons do no work themselves: they forward to
 * the watchDemo and startTyping callbacks of OnboardingActions, and onBack is passed through
 * unchanged.
 */
package org.cyretia.android.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.shape.CircleShape
import org.cyretia.android.R
import org.cyretia.android.ui.components.ButtonKind
import org.cyretia.android.ui.components.OromoButton
import org.cyretia.android.ui.theme.LocalOromoColors
import org.cyretia.android.ui.theme.OromoIcons

// Final onboarding step: confirms that setup is done and offers the demo or starting to type.
@Composable
private fun ReadyStep(
    onBack: () -> Unit,
    actions: OnboardingActions,
    modifier: Modifier,
) {
    // Read from LocalOromoColors.current, so the page follows whichever colors the surrounding
    // composition provides: accentSoft fills the badge circle and accentText tints the check mark.
    val colors = LocalOromoColors.current
    // The content lambda calls Modifier.align(Alignment.CenterHorizontally), so OnboardingPage
    // must run it in a scope that offers horizontal align. Within the actions slot, both buttons
    // fill the width, and only the second sets a kind (OUTLINE).
    OnboardingPage(
        modifier = modifier,
        onBack = onBack,
        content = {
            Spacer(Modifier.height(16.dp))
            Box(
                Modifier
                    .align(Alignment.CenterHorizontally)
                    .size(88.dp)
                    .clip(CircleShape)
                    .background(colors.accentSoft),
                contentAlignment = Alignment.Center,
            ) {
                // The null content description marks the check as decorative, so screen readers
                // skip it and rely on the headline text. A 48dp icon centered in the 88dp circle
                // leaves 20dp on each side.
                Icon(OromoIcons.Check, null, Modifier.size(48.dp), tint = colors.accentText)
            }
            Spacer(Modifier.height(20.dp))
            Headline(stringResource(R.string.ready_title), Modifier.fillMaxWidth(), center = true)
            Spacer(Modifier.height(12.dp))
            Lead(stringResource(R.string.ready_body), Modifier.fillMaxWidth(), center = true)
            Spacer(Modifier.height(20.dp))
            ReadyCard(true, Modifier.fillMaxWidth(), stringResource(R.string.ready_a11y_pill))
            Spacer(Modifier.height(16.dp))
        },
        actions = {
            OromoButton(
                label = stringResource(R.string.demo_watch_long),
                onClick = actions.watchDemo,
                icon = OromoIcons.PlayArrow,
                fullWidth = true,
            )
            OromoButton(
                label = stringResource(R.string.ready_start),
                onClick = actions.startTyping,
                kind = ButtonKind.OUTLINE,
                fullWidth = true,
            )
        },
    )
}
