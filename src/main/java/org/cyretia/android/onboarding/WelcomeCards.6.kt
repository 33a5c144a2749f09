/*
 * Renders a still, time-driven demo of the review drawer for onboarding. A time value t selects
 * one of five phases, and each phase gets a hand-built DrawerState that shows the flagged words
 * before and after fixes land. drawerItem turns a sentence, a start offset and a word into a
 * DrawerItem. fixAt places a button's centre in scene coordinates. ReadyCard wraps its detail
 * content in a fixed-ratio stage.
 */
package org.cyretia.android.onboarding

import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import org.cyretia.android.net.WordStatus
import org.cyretia.android.overlay.DrawerItem
import org.cyretia.android.overlay.DrawerState
import org.cyretia.android.overlay.FlaggedWord
import org.cyretia.android.overlay.ReviewDrawer
import org.cyretia.android.overlay.SheetStop
import org.cyretia.android.overlay.snippet
import org.cyretia.android.policy.ContextWindow

// The two clusters and their fixes.
private val WAJIN_FIXES = listOf("wajjin", "waan", "waliin", "wajjiin", "walin")
private val BARACHUN_FIXES = listOf("barachuun", "barachuu", "barachuuf", "baraarun", "baqachuun")

/** How much of the flag tint remains after the fix at [fixAt]. */
private fun tint(t: Float, fixAt: Float) = 1f - pr(t, fixAt + 2f, fixAt + 2f + 0.8f)

/** Centre of [button] within [scene], divided by [density]. Null until both are measured and attached. */
private fun fixAt(scene: LayoutCoordinates?, button: LayoutCoordinates?, density: Float): Offset? {
    // Returns null when either layout is missing or detached, so callers must handle a frame
    // without a position.
    if (scene == null || button == null || !scene.isAttached || !button.isAttached) return null
    // Maps the button's own centre into the scene's coordinate space before dividing by density.
    val center = scene.localPositionOf(button, Offset(button.size.width / 2f, button.size.height / 2f))
    return Offset(center.x / density, center.y / density)
}

/**
 * The real ReviewDrawer mounted on a still state per time window.
 */
@Composable
private fun Drawer(t: Float, sheetPx: Float) {
    // Each phase is a half-open window: for example, t = 8.7 falls in phase 1 and t = 12.8 falls
    // in phase 4.
    val phase = when {
        t < 8.4f -> 0   // first sheet, wajin focused
        t < 9.0f -> 1   // first fix applied
        t < 12.2f -> 2  // barachun sheet
        t < 12.8f -> 3  // second fix
        else -> 4       // Lensa sheet
    }
    // Keyed on phase and sheetPx, so the state is rebuilt only when the window or sheet height
    // changes, not on every t.
    val state = remember(phase, sheetPx) {
        // The offset 19 is where "wajin" begins, after "Afaan " (6 characters) and "Oromoo Lensa "
        // (13).
        val wajin = drawerItem("Afaan Oromoo Lensa wajin barachun gammachuu dha.", 19, "wajin", WordStatus.ERROR, WAJIN_FIXES)
        val post = when (phase) {
            0 -> "Afaan Oromoo Lensa wajin barachun gammachuu dha."
            1, 2 -> "Afaan Oromoo Lensa wajjin barachun gammachuu dha."
            else -> "Afaan Oromoo Lensa wajjin barachuun gammachuu dha."
        }
        // Once "wajin" becomes "wajjin", the sentence grows by one character, so "barachun" moves
        // from 25 to 26.
        val bar = drawerItem(post, if (phase == 0) 25 else 26, "barachun", WordStatus.ERROR, BARACHUN_FIXES)
        // "Lensa" sits at 13, before both fixes, so its offset never shifts.
        val lensa = drawerItem(post, 13, "Lensa", WordStatus.WARN, emptyList())
        DrawerState().apply {
            heightPx = sheetPx
            screenPx = sheetPx.toInt()
            stop = SheetStop.EXPANDED
            when (phase) {
                // Phase 0 lists all three items and focuses the first.
                0 -> { items = listOf(wajin, bar, lensa); focusedKey = wajin.key }
                1 -> {
                    items = listOf(
                        wajin.copy(corrected = "wajjin", appliedFix = "barachun"),
                        bar, lensa,
                    )
                    focusedKey = bar.key
                }
                // Each fixed item is shown corrected for one phase, then dropped from the list in
                // the next.
                2 -> { items = listOf(bar, lensa); focusedKey = bar.key }
                3 -> {
                    items = listOf(bar.copy(corrected = "barachuun", appliedFix = "Lensa"), lensa)
                    focusedKey = lensa.key
                }
                else -> { items = listOf(lensa); focusedKey = lensa.key }
            }
        }
    }
    // Decorative still-state demo: the real drawer, not a live tour.
    ReviewDrawer(state, rememberLazyListState(), StillActions)
}

/**
 * The span end is start plus the word length, so "barachun" at 26 ends at 34.
 */
fun drawerItem(text: String, start: Int, word: String, status: WordStatus, fixes: List<String>): DrawerItem =
    DrawerItem(
        word = FlaggedWord(word, word.lowercase(), start, start + word.length, status, ContextWindow(emptyList(), emptyList())),
        snippet = snippet(text, start, start + word.length),
        fixes = fixes,
    )

// ── the ready card ──────────────────────────────────────────────────────────

@Composable
fun ReadyCard(playing: Boolean = false, modifier: Modifier = Modifier, described: String? = null) {
    DemoStage(modifier.aspectRatio(1.5490196f), described, 204f) {
        StageText { ReadyCardDetail(playing) }
    }
}
