/*
 * Shows the onboarding welcome heading and subtitle for the current page index, and defines a
 * layout modifier that lets content run past its parent's horizontal edges. WelcomeHeads reads its
 * text pairs from WELCOME_HEADS and picks the visible one by comparing indices with page.
 */
package org.cyretia.android.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.layout.layout
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.cyretia.android.R
import org.cyretia.android.ui.theme.LocalOromoColors
import org.cyretia.android.ui.theme.OromoType

/**
 * Head and subtitle string pairs, in page order; a page outside 0..2 matches no entry, so nothing
 * shows.
 */
private val WELCOME_HEADS = listOf(
    R.string.onb_head_0 to R.string.onb_sub_0,
    R.string.onb_head_1 to R.string.onb_sub_1,
    R.string.onb_head_2 to R.string.onb_sub_2,
)

// Stacks every head in one box; only the head for the current page is visible and announced.
@Composable
private fun WelcomeHeads(page: Int) {
    val c = LocalOromoColors.current
    // Every column is laid out, so the box takes the tallest pair's height and stays the same size
    // as the page changes.
    Box(Modifier.fillMaxWidth().padding(top = 4.dp), contentAlignment = Alignment.TopStart) {
        WELCOME_HEADS.forEachIndexed { i, (head, sub) ->
            val on = i == page
            Column(
                Modifier.fillMaxWidth().alpha(if (on) 1f else 0f).then(
                    if (on) Modifier.semantics(mergeDescendants = true) {
                        heading()
                        // A polite live region makes screen readers announce the new head when the
                        // page changes, without cutting off current speech.
                        liveRegion = LiveRegionMode.Polite
                    } else Modifier.clearAndSetSemantics {},
                ),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(stringResource(head), style = OromoType.display, color = c.ink)
                Text(stringResource(sub), style = OromoType.bodyLg, color = c.inkMuted)
            }
        }
    }
}

// Measures the content h wider on each side than the parent allows and reports the original width.
private fun Modifier.bleed(h: Dp): Modifier = layout { m, cs ->
    val px = h.roundToPx()
    val wide = if (cs.hasBoundedWidth) {
        // With maxWidth 300px and px 16, the child is measured at exactly 332px, reported as 300px
        // and placed at -16, so 16px spills past each side.
        cs.copy(minWidth = cs.maxWidth + px * 2, maxWidth = cs.maxWidth + px * 2)
    } else {
        // Unbounded width passes through unchanged, so the child is not widened.
        cs
    }
    val p = m.measure(wide)
    layout(maxOf(p.width - px * 2, 0), p.height) { p.place(-px, 0) }
}
