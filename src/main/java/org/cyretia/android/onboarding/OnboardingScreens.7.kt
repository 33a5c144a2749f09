/*
 * Resolves two string resources into onboarding step text, styled with the theme's colors and type
 * scale.
 */
package org.cyretia.android.onboarding

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.fromHtml
import androidx.compose.ui.unit.dp
import org.cyretia.android.ui.theme.LocalOromoColors
import org.cyretia.android.ui.theme.OromoType

// Step text: a headline with HTML formatting above a muted note.
@Composable
private fun StepText(@StringRes main: Int, @StringRes note: Int) {
    // The palette comes from the nearest provider of LocalOromoColors, so the text follows
    // whatever theme wraps this composable.
    val c = LocalOromoColors.current
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // Only the main string goes through fromHtml, so its markup turns into styled spans.
        Text(AnnotatedString.fromHtml(stringResource(main)), color = c.ink, style = OromoType.bodyLg)
        // The note skips HTML parsing.
        Text(
            stringResource(note),
            color = c.inkMuted,
            style = OromoType.body,
        )
    }
}
