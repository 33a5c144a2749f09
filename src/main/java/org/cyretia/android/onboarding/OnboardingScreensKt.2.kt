/*
 * Renders the onboarding privacy page, whose copy can be shown in the phone's language or swapped
 * to the other of Oromo and English. PrivacyStep works out which language applies and provides a
 * matching Context through LocalContext, so every stringResource call inside the page resolves in
 * that language. Its details section walks PRIVACY_COPY and passes each body, with the icon and
 * title at the same index, to PrivacyRow. The swap flag is the only state.
 */
package org.cyretia.android.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.booleanResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.cyretia.android.R
import org.cyretia.android.ui.components.IconTile
import org.cyretia.android.ui.components.Tone
import org.cyretia.android.ui.rememberLocalizedContext
import org.cyretia.android.ui.theme.LocalOromoColors
import org.cyretia.android.ui.theme.OromoType

/**
 * Body strings in display order. Each entry's index also picks its icon and title from
 * PrivacyIcons and PrivacyTitles, so those lists need at least as many entries as this one.
 */
val PRIVACY_COPY: List<Int> =
    listOf(
        R.string.onboarding_privacy_p1,
        R.string.onboarding_privacy_p2,
        R.string.onboarding_privacy_p3,
        R.string.onboarding_privacy_p4,
        R.string.onboarding_privacy_p5,
    )

/**
 * Privacy step. The user can swap the copy between the phone's language and
 * the other one (Oromo or English).
 */
@Composable
private fun PrivacyStep(
    onBack: () -> Unit,
    actions: OnboardingActions,
    modifier: Modifier,
) {
    val activityContext = LocalContext.current
    val systemOromo = booleanResource(R.bool.locale_is_oromo)
    // rememberSaveable keeps the swap choice across configuration changes such as rotation.
    var swapped by rememberSaveable { mutableStateOf(false) }
    // This is an exclusive-or of the system locale and the swap flag. On an Oromo phone, unswapped
    // gives true != false, so Oromo is shown; swapped gives true != true, which is false, so
    // English is shown.
    val showOromo = systemOromo != swapped
    val localized = rememberLocalizedContext(if (showOromo) "om" else "en")
    // While unswapped, the activity's own context is kept, so strings follow the system locale.
    // Once swapped, the localized context replaces it for everything composed inside this block.
    CompositionLocalProvider(LocalContext provides if (swapped) localized else activityContext) {
    val c = LocalOromoColors.current
    // The help label and its toggle are passed only while English copy is showing. With Oromo copy
    // both are null, so no swap control is offered.
    OnboardingPage(
        modifier = modifier,
        onBack = onBack,
        fillsViewport = true,
        intro = {
            StepHeadline(
                eyebrow = stringResource(R.string.onboarding_eyebrow_privacy),
                title = stringResource(R.string.onboarding_privacy_title),
                help = if (showOromo) { null } else "hkkb",
                onHelpClick = if (showOromo) { null } else { { swapped = !swapped } },
            )
            Text(
                text = stringResource(R.string.onboarding_privacy_summary),
                style = OromoType.reading.copy(fontSize = 16.sp, lineHeight = 24.sp),
                color = c.inkMuted,
                modifier = Modifier.semantics { heading() },
            )
        },
        details = {
            // Plain language boxes — one concrete thing per row.
            PRIVACY_COPY.forEachIndexed { index, line ->
                if (index > 0) Divider()
                // Every row except the first is preceded by a divider, so dividers appear only
                // between rows.
                PrivacyRow(
                    icon = PrivacyIcons[index],
                    title = PrivacyTitles[index],
                    body = line,
                )
            }

            AttributionCard(
                title = stringResource(R.string.onboarding_online_dictionary_title),
                pieces = listOf(
                    androidx.compose.ui.text.AnnotatedString(
                        stringResource(R.string.onboarding_online_dictionary_body),
                    ),
                ),
            )
        },
        action = { },
    )
    }
}

/**
 * One privacy row: icon tile, short title and body, merged for accessibility.
 */
@Composable
private fun PrivacyRow(
    icon: ImageVector,
    title: Int,
    body: Int,
) {
    val c = LocalOromoColors.current
    // mergeDescendants makes accessibility services announce the tile, title and body as a single
    // item.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) {},
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Top,
    ) {
        IconTile(icon = icon, tone = Tone.GREEN)
        // weight(1f) gives the text column all the width left after the tile and the 16dp gap, so
        // long text wraps instead of widening the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(title),
                style = OromoType.title,
                color = c.ink,
            )
            Text(
                text = stringResource(body),
                style = OromoType.body.copy(fontSize = 15.sp, lineHeight = 22.sp),
                color = c.inkMuted,
            )
        }
    }
}
