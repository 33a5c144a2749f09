/*
 * Draws an animated chat-screen welcome demo in which every element is computed from the time
 * value t alone, so it keeps no state and any frame can be drawn from its t. Each part reads t
 * through pr, eo and win calls with fixed time bounds.
 */
package org.cyretia.android.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import org.cyretia.android.ui.theme.LocalOromoColors

// ── Welcome tap demo ───────────────────────────────────────────────────────
@Composable
fun WelcomeTapScene(t: Float) {
    val P = LocalOromoColors.current
    Box(Modifier.size(316.dp, 380.dp).background(chatGround)) {
        // 對話氣泡
        Box(Modifier.size(316.dp, 380.dp).alpha(win(t, 0.0f, 0.3f, 12.1f, 12.5f))) {
            val reveal = eo(pr(t, 8.00f, 8.40f))
            // Worked: reveal 0 gives a column height of 258.dp, and reveal 1 gives 284.dp.
            val yOff   = 122.dp - reveal * 26.dp   // 氣泡由底端生長，頂端穩定錨定
            // Bottom-start alignment with unbounded wrapping keeps the bubbles pinned to the
            // column's bottom and lets any overflow spill above it.
            Column(
                modifier = Modifier.offset(12.dp, 0.dp).size(292.dp, 380.dp - yOff).wrapContentSize(Alignment.BottomStart, unbounded = true),
            ) {
                Bubble("Akkam jirta?", false)
                Bubble("Nagaa, Hawi.", true)
                Bubble("Yoom Finfinnee dhufta?", false)
                // Only the last two bubbles get a third argument; this one starts at 8.25, the
                // same time both compose-box branches stop drawing.
                Bubble("Sanbata, yeroo laaqanaa nan dhufa.", true, eo(pr(t, 8.25f, 8.599999f)))
                Bubble("Tole, nan si eega.", false, eo(pr(t, 9.40f, 9.75f)))
            }

            // 輸入框（含 typo + 修正提示）
            ComposeBox(324.dp) {
                when {
                    // 輸入中
                    t < 5.65f -> {
                        // The typo string is 33 characters, so the count scales to the whole line;
                        // Mark(9, 13) spans "yeoo", and the corrected text uses 9 to 14 for
                        // "yeroo".
                        val shown = (pr(t, 0.5f, 2.9f) * 33).toInt().let { "Sanbata, yeoo laaqanaa nan dhufa.".take(it) }
                        Marked(shown, listOf(Mark(9, 13, t >= 3.00f)), BOX_TEXT)
                    }
                    // 已修正純文字
                    t < 8.25f -> {
                        val fade = 1f - pr(t, 7.0f, 7.8f)
                        Marked("Sanbata, yeroo laaqanaa nan dhufa.", listOf(Mark(9, 14, false, fade)), BOX_TEXT)
                    }
                }
            }
            SendButton(324.dp)
            Disc(290.dp, if (t < 5.6f) 1f - pr(t, 3.1000001f, 3.25f) else pr(t, 7.90f, 8.10f), win(t, 6.0f, 6.2999997f, 7.6f, 7.9f))
            BoxPill(262.dp, pr(t, 3.2f, 3.6000001f), pr(t, 5.7f, 6.1f))

            // 手指：兩次點擊的時間與位置
            Finger(this, t, listOf(5.6f to Offset(152f, 286f), 8.2f to Offset(282f, 346f)))
        }
        // Drawn last and outside the faded inner Box, so it stays on top and at full opacity.
        AppBar(Color.White) { IcChat(18.dp, Color.White) }
    }
}

private val BOX_TEXT = 13.sp
