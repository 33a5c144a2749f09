/*
 * Lays out one full-screen Settings detail page: a top bar with the title and a back action over a
 * scrolling column of the caller's content, on the screen surface. stickyBottom is drawn in a box
 * over the whole page, so its children place themselves with align, for example a button pinned
 * to the bottom edge.
 */
package org.cyretia.android.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.cyretia.android.ui.components.TopBar
import org.cyretia.android.ui.theme.LocalOromoColors

/**
 * A Settings detail page: [TopBar] with [title] and [onBack], then [content] in a scrolling column.
 * [stickyBottom] floats over the page's bottom, above the navigation bar, and does not scroll.
 */
@Composable
fun DetailList(
    title: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    stickyBottom: @Composable BoxScope.() -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    val c = LocalOromoColors.current
    // The same frame as the Settings landing page: the top bar stays clear of the status bar and
    // does not scroll, while the navigation-bar padding sits inside the scrolling column.
    Box(modifier.fillMaxSize().background(c.surface).statusBarsPadding()) {
        Column(Modifier.fillMaxSize()) {
            TopBar(title, onBack = onBack)
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
                    .navigationBarsPadding()
                    .padding(top = 8.dp, bottom = 16.dp),
                content = content,
            )
        }
        // Drawn after the column, so it sits on top of the scrolled rows.
        Box(Modifier.fillMaxSize().navigationBarsPadding(), content = stickyBottom)
    }
}
