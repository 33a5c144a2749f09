/*
 * Draws the onboarding step that asks the user to switch on the accessibility service. The page
 * has a headline, an illustration and three numbered steps, with a stack of actions under them.
 * The caller's flags serviceOn, openedSettings and sideloaded decide which actions appear. Two
 * saveable flags, help and watch, record which bottom sheet is open. A quiet link sets one of
 * them, and dismissing the sheet clears it again.
 */
package org.cyretia.android.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import org.cyretia.android.R
import org.cyretia.android.ui.components.OromoButton
import org.cyretia.android.ui.components.OromoSheet
import org.cyretia.android.ui.components.Spinner
import org.cyretia.android.ui.components.Step
import org.cyretia.android.ui.theme.LocalOromoColors
import org.cyretia.android.ui.theme.OromoIcons
import org.cyretia.android.ui.theme.OromoType

/**
 * Once serviceOn turns true, the open button disables and the wait line and both help links
 * disappear, so only the not-now link stays active.
 */
@Composable
private fun TurnOnStep(
    onBack: () -> Unit,
    actions: OnboardingActions,
    serviceOn: Boolean,
    openedSettings: Boolean,
    sideloaded: Boolean,
    modifier: Modifier,
) {
    val c = LocalOromoColors.current
    // The restricted-settings help and the watch-how sheets.
    var help by rememberSaveable { mutableStateOf(false) }
    // rememberSaveable keeps an open sheet open across configuration changes such as rotation,
    // instead of resetting it to closed.
    var watch by rememberSaveable { mutableStateOf(false) }
    OnboardingPage(
        modifier = modifier,
        onBack = onBack,
        primary = {
            // Wait line above the CTA once Settings has been opened and the
            // service is still off (the same signal the greyed-out offer rests on).
            if (openedSettings && !serviceOn) {
                Row(
                    modifier = Modifier.semantics(mergeDescendants = true) {
                        // A polite live region lets a screen reader announce the waiting line when
                        // it appears without cutting into current speech, and mergeDescendants
                        // makes the spinner and the text one node.
                        liveRegion = LiveRegionMode.Polite
                    },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The spinner plus the live-region line.
                    Spinner()
                    Text(
                        stringResource(R.string.setup_a11y_waiting),
                        color = c.inkMuted,
                        style = OromoType.body,
                    )
                }
            }
            OromoButton(
                stringResource(R.string.setup_a11y_open),
                onClick = actions.openAccessibility,
                icon = OromoIcons.openInNew,
                externalIcon = true,
                enabled = !serviceOn,
            )
            // Sideloaded install + the user is already in Settings → offer
            // help with the restricted-settings block.
            if (sideloaded && openedSettings && !serviceOn) {
                // All three conditions must hold, for example sideloaded true, openedSettings true
                // and serviceOn false, so an install that isn't sideloaded never sees this link.
                Quiet(
                    stringResource(R.string.onb_turnon_greyed),
                    onClick = { help = true },
                )
            }
            // Shown only once the user has come back from Settings.
            if (openedSettings && !serviceOn) {
                Quiet(
                    stringResource(R.string.demo_turnon_help),
                    onClick = { watch = true },
                )
            }
            Quiet(stringResource(R.string.disclosure_not_now), onClick = actions.laterTurnOn)
        },
    ) {
        Headline(stringResource(R.string.setup_a11y_title))
        Spacer(Modifier.height(20.dp))
        SwitchIllustration()
        Spacer(Modifier.height(20.dp))
        Column(
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Only step 1 gets a changing second argument (openedSettings), while steps 2 and 3
            // always get false.
            Step(1, openedSettings) {
                Text(stringResource(R.string.setup_a11y_step1))
            }
            Step(2, false) {
                Text(stringResource(R.string.setup_a11y_step2))
            }
            Step(3, false) {
                Text(stringResource(R.string.setup_a11y_step3))
            }
        }
        Spacer(Modifier.height(16.dp))
    }

    // The sheets are drawn after OnboardingPage, outside its content, and onDismiss resets the
    // matching flag so the sheet leaves on the next recomposition.
    if (help) {
        OromoSheet(onDismiss = { help = false }) { close ->
            RestrictedSheetBody(actions.openAppInfo, close)
        }
    }
    if (watch) {
        OromoSheet(onDismiss = { watch = false }) { close ->
            WatchHowSheetBody(
                onOpenAccessibility = { close(); actions.openAccessibility() },
                onDone = close,
            )
        }
    }
}
