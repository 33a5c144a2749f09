/*
 * Draws the shared page frame for the onboarding steps, picking one of two layouts from the screen
 * height: a compact layout where the whole page scrolls, or a tall one where only the middle body
 * scrolls between a fixed header and bottom actions. One remembered scroll state is handed to
 * whichever column scrolls in the current mode, and the divider above the actions reads that same
 * state to decide whether to show.
 */
package org.cyretia.android.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import org.cyretia.android.ui.theme.LocalOromoColors

/**
 * Onboarding page layout shared by the onboarding steps. Above the compact
 * breakpoint ([COMPACT_HEIGHT]) the layout is
 *   top slot | flexing scrolling content | (divider) | pinned bottom actions.
 * The content weight(1f) owns all slack so the bottom actions anchor at the
 * page foot on tall screens. Below the breakpoint the scroller wraps the
 * ENTIRE body, so the top slot and the bottom actions scroll with the content.
 *
 * @param divider forces the divider above the bottom section in both modes.
 * @param top slot in the header row above the body. Defaults to the back arrow.
 * @param bottom action column at the page foot. On short screens it scrolls
 *  away with the body.
 */
@Composable
private fun OnboardingPage(
    modifier: Modifier,
    onBack: () -> Unit,
    divider: Boolean = false,
    top: @Composable RowScope.() -> Unit = { BackArrow(onBack) },
    bottom: @Composable ColumnScope.() -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Theme colours from the composition local: surface paints the page background and line paints
    // the divider.
    val c = LocalOromoColors.current
    // windowInsetsPadding(safeDrawing) is the right modifier: the back arrow
    // clears the status bar, the bottom actions clear the nav bar, and the
    // scrollable content never scrolls UNDER the system bars.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(c.surface)
            .windowInsetsPadding(WindowInsets.safeDrawing),
    ) {
        // Uses the configuration's screen height, not the Box's measured height after insets. The
        // test is strict, so a height exactly equal to COMPACT_HEIGHT gets the tall layout.
        val compact = LocalConfiguration.current.screenHeightDp.dp < COMPACT_HEIGHT
        // Only one column attaches verticalScroll in each mode, so this single state is never
        // bound to two scrollers at once.
        val scroll = rememberScrollState()
        Column(
            modifier = if (compact) {
                // Children of a vertically scrolling column are measured with unbounded height, so
                // the body below must not use weight(1f) in this mode.
                Modifier.fillMaxSize().verticalScroll(scroll)
            } else {
                // Without a scroller the column has a bounded height, so the weighted body gets
                // whatever is left after the 64dp header and the bottom column.
                Modifier.fillMaxSize()
            },
        ) {
            // Header: start-aligned slot (back arrow by default).
            // In compact mode it sits INSIDE the scroller, so it can scroll away.
            Row(
                Modifier.fillMaxWidth().height(64.dp).padding(horizontal = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) { top() }
            // Flexing body: on tall screens it weight-fills the slack and
            // scrolls on its own; on short screens the whole page scrolls
            // instead, the header included.
            Column(
                if (compact) Modifier.fillMaxWidth().padding(horizontal = 24.dp)
                else Modifier.weight(1f).verticalScroll(scroll).fillMaxWidth().padding(horizontal = 24.dp),
            ) { content() }
            // Hairline divider when the caller forces it, or in tall-screen
            // mode while there is more content below the visible part.
            if (divider || (!compact && scroll.canScrollForward)) {
                // canScrollForward is read during composition, so the divider disappears once the
                // body is scrolled to its end and comes back when it is scrolled up again.
                HorizontalDivider(color = c.line)
            }
            // Actions are centred with 8dp gaps between them, and 12dp top and 16dp bottom padding
            // inside the inset area.
            Column(
                Modifier.fillMaxWidth().padding(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) { bottom() }
        }
    }
}
