/*
 * Draws chat-style message bubbles and a rounded input box. Bubble measures its text inside a
 * fixed-width slot and reports a height scaled by grow, so a caller moving grow from 0 to 1 fades
 * the bubble in while pushing later content down. ComposeBox puts caller content in a fixed-size,
 * clipped white box at a given vertical offset.
 */
package org.cyretia.android.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

private val OutBubble = Color(0xFFDBE8FF)                  // outgoing bubble fill
@Composable
private fun Bubble(text: String, out: Boolean, grow: Float = 1f) {
    if (grow <= 0f) return                                  // nothing drawn until it starts growing
    // Outgoing bubbles get the small 4dp corner at bottom-end, incoming ones at bottom-start.
    val shape = if (out) RoundedCornerShape(16.dp, 16.dp, 4.dp, 16.dp)
                else    RoundedCornerShape(16.dp, 16.dp, 16.dp, 4.dp)
    // the reported height (bubble plus top gap) scales with grow, so the
    // bubble fades in while pushing the content below it open
    Box(
        Modifier.alpha(grow).clipToBounds().layout { m, _ ->
            val maxW = 292.dp.roundToPx()
            // Only a maximum width is given and the incoming constraints are ignored, so short
            // text gives a narrow bubble.
            val p = m.measure(Constraints(maxWidth = maxW))
            val gap = 6.dp.toPx()
            // Example: a 40px bubble with a 16px gap at grow 0.5 reports (40+16)*0.5 = 28px, and
            // clipToBounds cuts off the rest; the width is always the full slot.
            layout(maxW, ((p.height + gap) * grow).roundToInt()) {
                // Outgoing bubbles sit at the right edge, at maxW minus their width; the top gap
                // also shrinks with grow.
                p.place(if (out) maxW - p.width else 0, (gap * grow).roundToInt())
            }
        },
        contentAlignment = Alignment.TopStart,
    ) {
        // The 257dp cap keeps the bubble narrower than the 292dp slot, which leaves a margin on
        // the opposite side.
        Text(
            text,
            modifier = Modifier
                .widthIn(max = 257.dp)
                .clip(shape)
                .background(if (out) OutBubble else Color.White, shape)
                .padding(horizontal = 12.dp, vertical = 7.dp),
            color = Ink, fontSize = 14.sp, lineHeight = 20.sp,
        )
    }
}
// Rounded white input box at a fixed height — content clipped
@Composable
private fun ComposeBox(y: Dp, content: @Composable () -> Unit) {
    // Clipping comes after padding, so content larger than the 244 by 44 box is cut at the padded
    // edge.
    Box(
        Modifier.offset(x = 12.dp, y = y).size(width = 244.dp, height = 44.dp)
            .clip(RoundedCornerShape(22.dp)).background(Color.White)
            .padding(horizontal = 14.dp).clipToBounds(),
        contentAlignment = Alignment.CenterStart,
    ) { content() }
}
