/*
 * Draws one animated welcome-card scene: a chat window with a received bubble, a compose box
 * holding a marked word, a send button, a disc, a pill and a tapping finger. Every element is
 * driven by the single time value t, so the caller animates the scene by advancing t. At 3.45 the
 * compose text switches to its corrected form.
 */
package org.cyretia.android.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ReadyScene(t: Float) {
    // The chat window is the full welcome-card size, with the app bar drawn over it.
    Box(
        modifier = Modifier.size(316.dp, 204.dp).background(chatGround),
        contentAlignment = Alignment.TopStart,
    ) {
        // The fades for all the content happen on this inner box, while the app bar stays outside
        // it.
        Box(
            modifier = Modifier.size(316.dp, 204.dp).alpha(win(t, 0.0f, 0.3f, 6.0f, 6.4f)),
            contentAlignment = Alignment.TopStart,
        ) {
            // A received bubble.
            Box(
                modifier = Modifier.offset(12.dp, 58.dp),
                contentAlignment = Alignment.TopStart,
            ) { Bubble("Yoom Finfinnee dhufta?", false) }

            // "yeoo" is marked at first; after the tap the corrected "yeroo"
            // carries a mark that fades out.
            ComposeBox(y = 152.dp) {
                // Before 3.45 the original text is shown; 9 to 13 spans "yeoo", which follows the
                // nine characters of "Sanbata, ".
                if (t < 3.45f) {
                    Marked("Sanbata, yeoo laaqanaa nan dhufa.", listOf(Mark(9, 13, true)), BOX_TEXT)
                } else {
                    // The corrected text widens the span to 9 to 14 to cover "yeroo".
                    Marked(
                        "Sanbata, yeroo laaqanaa nan dhufa.",
                        listOf(Mark(9, 14, false, 1f - pr(t, 4.9f, 5.7000003f))), BOX_TEXT,
                    )
                }
            }
            SendButton(y = 152.dp)

            // The disc icon fades out early and comes back after the correction.
            val discIcon =
                if (t < 3.4f) 1f - pr(t, 0.9f, 1.05f) else pr(t, 5.0f, 5.2f)
            Disc(y = 118.dp, icon = discIcon, tick = win(t, 3.8000002f, 4.1f, 4.8f, 5.0f))
            BoxPill(top = 98.dp, inP = pr(t, 1.0f, 1.4f), out = pr(t, 3.5f, 3.9f))

            // The finger's only entry pairs time 3.4 with the point 152, 122.
            Finger(t, listOf(3.4f to Offset(152f, 122f)))
        }
        // The app bar is drawn last, so it sits over the chat content.
        AppBar(Color.White) {}
    }
}

/**
 * Both compose-box texts use this size, so swapping the text does not change the text size.
 */
private val BOX_TEXT = 13.sp
