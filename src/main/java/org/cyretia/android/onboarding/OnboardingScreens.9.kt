/*
 * Lays out a sheet body as one start-aligned column: a filled lock tag, a heading, an explanation,
 * three numbered steps and two buttons. It keeps no state and passes both callbacks straight to
 * the buttons, so the caller decides what they do.
 */
package org.cyretia.android.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.fromHtml
import androidx.compose.ui.unit.dp
import org.cyretia.android.R
import org.cyretia.android.ui.components.ButtonKind
import org.cyretia.android.ui.components.OromoButton
import org.cyretia.android.ui.components.Step
import org.cyretia.android.ui.components.Tag
import org.cyretia.android.ui.theme.LocalOromoColors
import org.cyretia.android.ui.theme.OromoIcons
import org.cyretia.android.ui.theme.OromoType

// ── shared building blocks ───────────────────────────────────

@Composable
fun RestrictedSheetBody(onOpenAppInfo: () -> Unit, onDone: () -> Unit) {
    // Colors come from the theme's composition local, so the sheet follows whatever palette the
    // surrounding theme provides.
    val c = LocalOromoColors.current
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Tag(stringResource(R.string.onb_restricted_tag), icon = OromoIcons.Lock, filled = true)
        // The heading semantics let accessibility services treat the title as a heading.
        Text(stringResource(R.string.onb_restricted_title),
            style = OromoType.headline, color = c.ink, modifier = Modifier.semantics { heading() })
        Text(stringResource(R.string.onb_restricted_body), style = OromoType.body, color = c.inkMuted)
        // List order sets the step numbers: index 0 shows as step 1, so the three resources read
        // 1, 2, 3.
        listOf(R.string.onb_restricted_1, R.string.onb_restricted_2, R.string.onb_restricted_3)
            .forEachIndexed { i, res ->
                Step(i + 1, false) {
                    // Each step string is parsed as HTML, so markup in the resource renders as
                    // styled text, not literal tags.
                    Text(AnnotatedString.fromHtml(stringResource(res)),
                        style = OromoType.body, color = c.ink)
                }
            }
        OromoButton(stringResource(R.string.onb_restricted_open), onOpenAppInfo, fillWidth = true,
            trailingIcon = OromoIcons.OpenInNew)
        // The column aligns children to the start, so this text button centers itself with its own
        // modifier.
        OromoButton(stringResource(R.string.onb_got_it), onDone,
            kind = ButtonKind.TEXT, modifier = Modifier.align(Alignment.CenterHorizontally))
    }
}
