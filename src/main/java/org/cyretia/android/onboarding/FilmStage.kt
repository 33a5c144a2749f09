/*
 * Draws a fixed-size, clipped stage on which six scenes and a set of overlay layers are stacked,
 * all driven by the same film state. One remembered Spots object is shared by all of them: the
 * stage stores its own coordinates in it, scene elements record theirs through Modifier.spot, and
 * the overlays are handed the same object.
 */
package org.cyretia.android.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

private const val PLATE_ROOM = 358f

/**
 * Entries are in ascending order of their first value, and each third value lies between the first
 * two. The second value of the SMS_IGNORE entry equals the first value of the SMS_SEND entry.
 */
private val TAPS = listOf(
    FingerTap(0f, 3.3f, 2.6f, Spot.TG_SEND),
    FingerTap(14.4f, 15.7f, 15.0f, Spot.TG_FIX),
    FingerTap(16.8f, 18.1f, 17.4f, Spot.TG_SEND),
    FingerTap(21.6f, 22.9f, 22.2f, Spot.WA_FIX),
    FingerTap(34.6f, 35.88f, 35.2f, Spot.SMS_IGNORE),
    FingerTap(35.88f, 37.1f, 36.4f, Spot.SMS_SEND),
    FingerTap(38.6f, 39.9f, 39.2f, Spot.FB_COUNT),
    FingerTap(41.4f, 42.7f, 42.0f, Spot.FB_FIX),
    FingerTap(42.9f, 44.2f, 43.5f, Spot.FB_FIX),
    FingerTap(45.4f, 46.7f, 46.0f, Spot.FB_ADD),
    FingerTap(55.2f, 56.5f, 55.8f, Spot.GRP_PAUSE),
    FingerTap(59.0f, 60.3f, 59.6f, Spot.HOME_SWITCH),
)

// Records where this element sits on screen as the given spot of the given scene.
fun Modifier.spot(spots: Spots, spot: Spot, scene: SceneId): Modifier =
    this.onGloballyPositioned { spots.put(spot, scene, it) }

@Composable
fun FilmStage(film: FilmState, plateScale: Float) {
    val density = LocalDensity.current.density
    // remember keeps one Spots across recompositions, so positions recorded earlier persist, while
    // density is reassigned on every composition and follows the current LocalDensity.
    val spots = remember { Spots() }
    spots.density = density
    Box(
        Modifier.size(390.dp, 768.dp)
            .clipToBounds().background(FilmInk.stage)
            .onGloballyPositioned { spots.stage = it },
        contentAlignment = Alignment.TopStart
    ) {
        // Every scene gets the shared spots so its elements can register their positions.
        SceneFrame(film, spots, SceneId.TG) { p -> TelegramScene(p, spots) }
        SceneFrame(film, spots, SceneId.WA) { p -> WhatsAppScene(p, spots) }
        SceneFrame(film, spots, SceneId.SMS) { p -> MessagesScene(p, spots) }
        SceneFrame(film, spots, SceneId.FB) { p -> FacebookScene(p, spots) }
        SceneFrame(film, spots, SceneId.GRP) { p -> GroupScene(p, spots) }
        SceneFrame(film, spots, SceneId.HOME) { p -> HomeScene(p, spots) }

        // A Box draws later children above earlier ones, so these layers paint over every scene,
        // with IrisLayer on top.
        Dims(film)
        Callouts(film, spots)
        Finger(film, spots)
        Plates(film, spots, plateScale)
        Lockup(film, spots)
        IrisLayer(film, spots)
    }
}
