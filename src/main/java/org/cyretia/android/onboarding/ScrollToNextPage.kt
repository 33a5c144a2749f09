/*
 * Animates the pager forward by one page and suspends until the scroll finishes.
 */
package org.cyretia.android.onboarding

import androidx.compose.foundation.pager.PagerState

/** Moves the demo pager one card forward. */
internal suspend fun scrollToNextPage(pager: PagerState) {
    pager.animateScrollToPage(pager.currentPage + 1)
}
