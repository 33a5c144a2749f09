/*
 * Private composables that each make exactly one call to a single onboarding composable, passing
 * their parameters through unchanged. They keep no state and need no call order, and several have
 * identical bodies.
 */
package org.cyretia.android.onboarding

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset

// Restart helpers: each re-runs its scene composable with the same arguments.
@Composable
private fun boxPillRestart17(top: Float, inP: Float, out: Float) {
    // The arguments go by position, so if BoxPill reorders its three Float parameters, this still
    // compiles but passes the wrong values.
    BoxPill(top, inP, out)
}

@Composable
private fun boxPillRestart31(top: Float, inP: Float, out: Float) {
    // The body matches boxPillRestart17, so an edit to one does not reach the other.
    BoxPill(top, inP, out)
}

@Composable
private fun bubbleRestart4(text: String, out: Boolean, grow: Float) {
    Bubble(text, out, grow)
}

@Composable
private fun bubbleRestart9(text: String, out: Boolean, grow: Float) {
    Bubble(text, out, grow)
}

@Composable
private fun composeBoxRestart11(y: Float, content: @Composable () -> Unit) {
    ComposeBox(y, content)
}

@Composable
private fun discRestart16(y: Float, icon: Float, tick: Float, x: Float) {
    Disc(y, icon, tick, x)
}

@Composable
private fun drawerRestart73(t: Float, sheetPx: Float) {
    Drawer(t, sheetPx)
}

@Composable
private fun fingerRestart33(scope: BoxScope, t: Float, taps: List<Pair<Float, Offset>>) {
    // Finger is a BoxScope extension, so the scope is taken as an ordinary parameter and used as
    // the receiver, which lets this helper be called outside a Box.
    scope.Finger(t, taps)
}

@Composable
private fun fingerRestart34(scope: BoxScope, t: Float, taps: List<Pair<Float, Offset>>) {
    scope.Finger(t, taps)
}

@Composable
private fun fingerRestart37(scope: BoxScope, t: Float, taps: List<Pair<Float, Offset>>) {
    scope.Finger(t, taps)
}

@Composable
private fun readyCardRestart74(playing: Boolean, modifier: Modifier, described: String) {
    // The modifier is handed to ReadyCard unchanged.
    ReadyCard(playing, modifier, described)
}

@Composable
private fun readySceneRestart78(t: Float) {
    ReadyScene(t)
}

@Composable
private fun sendButtonRestart13(y: Float) {
    SendButton(y)
}

@Composable
private fun welcomeReviewSceneRestart70(t: Float) {
    WelcomeReviewScene(t)
}

@Composable
private fun welcomeTapSceneRestart3(t: Float) {
    WelcomeTapScene(t)
}
