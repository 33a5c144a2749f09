/*
 * Lays out a right-aligned row of drawer actions, with a spinner ahead of them while writing, and
 * scrolls it into view on request. The row reads a RevealRequest from a composition local and
 * reports its bottom edge through it on every layout pass. When the request is pending, it waits,
 * brings its own height plus the bottom inset into view, then calls done.
 */
package org.cyretia.android.overlay

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import org.cyretia.android.ui.badge.motionEnabled

/**
 * Fallback for rows with no provided request; its callbacks do nothing.
 */
private val LocalReveal = compositionLocalOf {
    RevealRequest(false, {}, 0, {})
}

@Composable
private fun ActionRow(
    writing: Boolean,
    content: @Composable () -> Unit,
) {
    val request = LocalReveal.current
    val reveal = remember { BringIntoViewRequester() }
    val motion = motionEnabled()
    // Written by the layout callback and read by the reveal effect after its wait, so the scroll
    // uses the latest measured height.
    var height by remember { mutableIntStateOf(0) }
    // Scrolls the row (plus the bottom inset) into view once a reveal is pending,
    // then reports completion.
    val revealEffect = remember<suspend CoroutineScope.() -> Unit>(request, motion, reveal) {
        {
            if (request.pending) {
                // The wait gives layout time to record a height before scrolling; with motion it
                // also spans 330 ms.
                if (motion) delay(330)
                else withFrameNanos {} // wait one frame
                // Height 120 px and inset 48 px give a 168 px tall rect from the row's top, so the
                // row and the space below it become visible.
                reveal.bringIntoView(Rect(0f, 0f, 1f, (height + request.bottomInsetPx).toFloat()))
                request.done()
            }
        }
    }
    // Restarts when pending flips or the effect is rebuilt for a new request, motion setting or
    // requester.
    LaunchedEffect(request.pending, revealEffect)
    // Tracks the row's height and reports its bottom edge in root coordinates.
    val onPositioned = remember(request) { { coords: LayoutCoordinates ->
        height = coords.size.height
        request.onBottom(coords.positionInRoot().y + coords.size.height)
    } }
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = 4.dp)
            .bringIntoViewRequester(reveal)
            .onGloballyPositioned(onPositioned)
            .testTag("drawer-action-row"),
        horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.End),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spinner sits to the left of the content while writing.
        if (writing) {
            Spinner()
            // Adds a further 4 dp gap on top of the row's own spacing.
            Box(Modifier.width(4.dp))
        }
        content()
    }
}
