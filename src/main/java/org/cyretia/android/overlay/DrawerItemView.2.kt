/*
 * Provides one private modifier that gives rows inside an AnimatedVisibility content a staggered
 * fade-in.
 */
package org.cyretia.android.overlay

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.ui.Modifier
import org.cyretia.android.ui.badge.motionEnabled

// Fades the row in with a delay growing with its order; no exit animation. Unchanged when motion is off.
private fun Modifier.staggered(scope: AnimatedVisibilityScope, order: Int): Modifier {
    if (!motionEnabled()) return this
    // animateEnterExit is a member of AnimatedVisibilityScope, so it can only be called with the
    // scope as receiver.
    return with(scope) {
        // For order 3, the fade starts after 90 ms and finishes at 240 ms.
        animateEnterExit(
            enter = fadeIn(tween(durationMillis = 150, delayMillis = order * 30)),
            exit = ExitTransition.None,
        )
    }
}
