/*
 * Lays out the privacy notice body in order: a centred muted caption, an optional policy link, and
 * two equal-width buttons. The link appears only when PRIVACY_POLICY_URL is non-null, and it opens
 * that URL through the given Context. Both buttons pass their clicks straight to the callbacks
 * held in actions. This composable keeps no state of its own.
 */
package org.cyretia.android.onboarding

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.cyretia.android.R
import org.cyretia.android.ui.components.ButtonKind
import org.cyretia.android.ui.components.OromoButton
import org.cyretia.android.ui.settings.PRIVACY_POLICY_URL
import org.cyretia.android.ui.theme.OromoColors
import org.cyretia.android.ui.theme.OromoType

/**
 * Privacy notice block: warning copy, the privacy-policy link when one is set,
 * and the Not now / Agree buttons.
 */
@Composable
private fun ColumnScope.PrivacyStepColumnContent(
    c: OromoColors,
    activity: Context,
    actions: OnboardingActions,
) {
    Text(
        text = stringResource(R.string.onb_privacy_warning),
        color = c.inkMuted,
        textAlign = TextAlign.Center,
        style = OromoType.caption,
    )

    // With a null URL the link is skipped entirely, and no space is left for it.
    PRIVACY_POLICY_URL?.let { url ->
        Quiet(
            text = stringResource(R.string.disclosure_privacy_link),
            onClick = {
                // A missing browser must not crash onboarding.
                runCatching {
                    // Uri.parse does no validation, and any exception from startActivity is
                    // discarded without feedback to the user.
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                }
            },
        )
    }

    // Each button has weight 1f, so after the 12dp gap they split the width evenly. Top alignment
    // keeps their tops level if one label wraps to more lines.
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        OromoButton(
            label = stringResource(R.string.disclosure_not_now),
            onClick = actions.declineNotice,
            modifier = Modifier.weight(1f),
            kind = ButtonKind.OUTLINE,
            allCaps = true,
        )
        // Agree uses the default button kind, which sets it apart from the outlined Not now
        // button.
        OromoButton(
            label = stringResource(R.string.disclosure_agree),
            onClick = actions.agree,
            modifier = Modifier.weight(1f),
            allCaps = true,
        )
    }
}
