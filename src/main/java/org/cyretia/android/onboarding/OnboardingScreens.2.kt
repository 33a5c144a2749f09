/*
 * Private building blocks for the onboarding screens: an optional back arrow, a headline marked as
 * a heading, a muted lead paragraph and a text-style button. Each reads its colours from
 * LocalOromoColors when composed, and Headline and Lead share a center flag that switches between
 * centred and default alignment.
 */
package org.cyretia.android.onboarding

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import org.cyretia.android.ui.components.ButtonKind
import org.cyretia.android.ui.components.OromoButton
import org.cyretia.android.ui.theme.LocalOromoColors
import org.cyretia.android.ui.theme.OromoType

// Draws nothing when there is no back action.
@Composable
private fun BackArrow(onBack: (() -> Unit)?) {
    if (onBack == null) return
    IconButton(onClick = onBack) {
        // The icon has no visible text, so "Back" is the label screen readers announce.
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back",
            tint = LocalOromoColors.current.ink)
    }
}

@Composable
private fun Headline(text: String, modifier: Modifier = Modifier, center: Boolean = false) {
    val c = LocalOromoColors.current
    // heading() lets accessibility services jump between headings; copy keeps the headline style
    // but overrides its size and line height.
    Text(text, modifier = modifier.semantics { heading() },
        style = OromoType.headline.copy(fontSize = 28.sp, lineHeight = 36.sp),
        color = c.ink, textAlign = if (center) TextAlign.Center else null)
}

@Composable
private fun Lead(text: String, modifier: Modifier = Modifier, center: Boolean = false) {
    val c = LocalOromoColors.current
    // When center is false, textAlign is null, so the style's own alignment is kept.
    Text(text, modifier = modifier,
        style = OromoType.bodyLg, color = c.inkMuted,
        textAlign = if (center) TextAlign.Center else null)
}

@Composable
private fun Quiet(text: String, onClick: () -> Unit) {
    // ButtonKind.TEXT selects OromoButton's text-style variant.
    OromoButton(text, onClick, kind = ButtonKind.TEXT)
}
