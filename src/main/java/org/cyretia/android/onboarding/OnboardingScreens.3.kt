/*
 * Shows the welcome step of onboarding: a swipeable row of demo cards under a header with the app
 * icon and a language switch, with page dots and one button below. The button moves the pager
 * forward one card at a time. On the last card it instead calls actions.next with the privacy
 * step. The heading above the cards follows the pager's current page.
 */
package org.cyretia.android.onboarding

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.cyretia.android.R
import org.cyretia.android.ui.components.AppIcon
import org.cyretia.android.ui.components.OromoButton
import org.cyretia.android.ui.components.PageDots

/**
 * Width passed to bleed() on the pager below.
 */
private val CARD_BLEED = 0.dp

/* === WELCOME === */
@Composable
private fun WelcomeStep(actions: OnboardingActions, modifier: Modifier) {
    // Entry order is page order, since page index p shows cards[p].
    val cards  = DemoCard.entries
    val pager  = rememberPagerState(pageCount = { cards.size })
    // animateScrollToPage suspends, so the click runs it in this composition-bound scope.
    val scope  = rememberCoroutineScope()
    // With three cards, lastIndex is 2, so this is true only on page 2.
    val lastPage   = pager.currentPage == cards.lastIndex

    OnboardingPage(
        modifier = modifier,
        null,
        top = {
            AppIcon(size = 36.dp, modifier = Modifier.padding(start = 20.dp))
            Spacer(Modifier.weight(1f))
            LanguageSwitch(actions.language, Modifier.padding(end = 20.dp))
        },
        actions = {
            PageDots(pageCount = cards.size, currentPage = pager.currentPage)
            OromoButton(
                text = stringResource(
                    if (lastPage) R.string.onb_get_started else R.string.onb_continue
                ),
                onClick = remember(lastPage, actions, scope, pager) { {
                    // Keying remember on lastPage rebuilds the lambda when the last card is
                    // reached, so a click there leaves the step instead of scrolling.
                    if (lastPage) actions.next(OnboardingStep.PRIVACY)
                    else scope.launch { pager.animateScrollToPage(pager.currentPage + 1) }
                } },
                fullWidth = true
            )
        }
    ) {
        WelcomeHeads(pager.currentPage)
        Spacer(Modifier.height(18.dp))
        // bleed() widens the pager past the page padding.
        HorizontalPager(
            state = pager,
            modifier = Modifier
                .fillMaxWidth()
                .bleed(CARD_BLEED),
            pageSpacing = 16.dp
        ) { page ->
            DemoCardView(card = cards[page], modifier = Modifier.fillMaxWidth())
        }
        Spacer(Modifier.height(16.dp))
    }
}
