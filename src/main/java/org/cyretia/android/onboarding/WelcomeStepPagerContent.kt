/*
 * Renders one pager slide as a full-width demo card, chosen by page index. The card is active only
 * when the pager has settled: for example, page 2 is active while currentPage is 2 and no swipe or
 * animation is running.
 */
package org.cyretia.android.onboarding

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import kotlin.enums.EnumEntries

/**
 * Pager slide body for [WelcomeStep]: one demo card, active while it is the
 * current page and the pager is not scrolling.
 */
@Composable
private fun PagerScope.WelcomeStepPagerContent(
    page: Int,
    cards: EnumEntries<DemoCard>,
    pager: PagerState,
) {
    // cards[page] requires page to be less than cards.size.
    DemoCardView(
        card = cards[page],
        active = page == pager.currentPage && !pager.isScrollInProgress,
        modifier = Modifier.fillMaxWidth(),
    )
}
