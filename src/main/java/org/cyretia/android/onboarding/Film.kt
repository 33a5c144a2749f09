/*
 * Describes the onboarding film as timed data and turns a playback time into what to draw. BEATS
 * and PARTS cut the 68.2-second reel into spans that beatAt and partAt look up, and STILLS holds
 * the pause points that nextStill and previousStill step between. A scene's camera comes from cam,
 * which handles two windows itself (the grid zoom from 32.6 to 33 and the TG close-in from 64.8)
 * and otherwise blends that scene's TRACK keyframes, resolving named keys against a Geometry of
 * anchor points. TOP and SHOWN say when a scene is drawn above the others and when its own clock
 * runs; iris and rewind give time-driven values for the close and the rewind beat.
 */
package org.cyretia.android.onboarding

import androidx.compose.ui.geometry.Offset
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import org.cyretia.android.R

/**
 * The onboarding film, as data: its beats, parts and stills, and each scene's camera over time.
 */
internal object Film {

    // ── The reel ──────────────────────────────────────────────────────────
    const val TOTAL = 68.2f
    const val AGAIN = 67.2f
    /**
     * Design frame width; every Cam offset and anchor below is in this coordinate space, and 195
     * and 384 in the code are its centre.
     */
    const val W = 390f
    const val H = 768f
    const val CLOSE_START = 64.8f
    const val GRID_ZOOM_START = 32.6f
    const val GRID_ZOOM_END = 33f
    /** The pause points `nextStill` and `previousStill` step between. */
    val STILLS = floatArrayOf(2.0f, 5.0f, 8.0f, 11.5f, 15.5f, 19.6f, 22.4f, 24.6f, 27.4f, 30.5f, 35.5f, 39.0f, 43.0f, 46.8f, 51.8f, 55.0f, 60.4f, 63.2f, 68.2f)

    // ── Grid and picture-in-picture geometry ──────────────────────────────
    private const val GRID_X0 = 48.59999f
    /**
     * Grid top; the stack of two cells with a 12 gap ends at 198 + 276.48 + 12 + 276.48 = 762.96,
     * just inside H.
     */
    private const val GRID_Y0 = 198f
    /**
     * Grid cell scale: each cell is a whole 390×768 screen drawn at 0.36, so 140.4 by 276.48.
     */
    const val CELL_SCALE = 0.36f
    /**
     * With the 48.6 left margin, two cells and a 12 gap end at 341.4, leaving the same 48.6 on the
     * right.
     */
    private const val CELL_WIDTH = W * CELL_SCALE
    private const val CELL_HEIGHT = H * CELL_SCALE
    /**
     * Picture-in-picture scale, giving a 117 by 230.4 window.
     */
    private const val PIP_SCALE = 0.3f
    private const val PIP_WIDTH = W * PIP_SCALE
    private const val PIP_HEIGHT = H * PIP_SCALE

    /**
     * Beat spans are ascending and never overlap, so beatAt's first match is the only one; the
     * gaps (20.2 to 28.85, 32.75 to 33, 48.4 to 48.9, 57.2 to 57.7, 61.6 to 61.8) return null.
     */
    val BEATS: List<Beat> = listOf(
        Beat(Plate.OOPS, 3.4f, 6.6f, listOf(Ground.RED), 92f, bottom = 700f, dim = 0.34f, shake = true),
        Beat(Plate.REWIND, 6.6f, 9.6f, listOf(Ground.BLACK), 66f, 290f, dim = 0.22f),
        Beat(
            Plate.ICON, 9.6f, 13f, listOf(Ground.WHITE, Ground.GREEN), 56f, 262f,
            ring = 12.8f,
            callout = { Callout(Spot.TG_DISC, listOf(Spot.TG_DISC, Spot.TG_FIELD), true, 9f) },
        ),
        Beat(
            Plate.TAP_FIX, 13f, 16.8f, listOf(Ground.WHITE, Ground.GREEN), 62f, 226f,
            ring = 15.35f,
            callout = { Callout(Spot.TG_FIX, listOf(Spot.TG_FIX, Spot.TG_WORD), pad = 6f) },
        ),
        Beat(
            Plate.BEFORE, 16.8f, 20.2f, listOf(Ground.GREEN, Ground.WHITE), 56f, 318f,
            ring = 19.9f,
            callout = { Callout(Spot.TG_BADGE, listOf(Spot.TG_BADGE, Spot.TG_SENT), true, 5f) },
        ),
        Beat(Plate.EVERY, 28.85f, 32.75f, listOf(Ground.WHITE, Ground.GREEN), 50f, 14f),
        Beat(
            Plate.NAME, 33f, 37f, listOf(Ground.WHITE, Ground.GREEN), 64f, 200f,
            ring = 35.1f,
            callout = { Callout(Spot.SMS_IGNORE, listOf(Spot.SMS_IGNORE, Spot.SMS_WORD), true, 3f) },
        ),
        Beat(
            Plate.NUMBER, 37.2f, 40.8f, listOf(Ground.WHITE, Ground.GREEN), 46f, 196f,
            ring = 39.15f,
            callout = { Callout(Spot.FB_COUNT, listOf(Spot.FB_COUNT), true, 5f) },
        ),
        Beat(
            Plate.FIX_EACH, 40.8f, 44.6f, listOf(Ground.GREEN, Ground.GREEN), 46f, 196f,
            ring = 43.55f,
            callout = { t ->
                when {
                    // The callout changes with time inside the beat: at 41.0 it marks FB_FIX with
                    // FB_WORD1, from 42.05 to 42.6 it has no spot and lists only FB_WORD2, and
                    // from 42.6 it marks FB_FIX with FB_WORD2.
                    t < 42.05f -> Callout(Spot.FB_FIX, listOf(Spot.FB_FIX, Spot.FB_WORD1), true, 4f)
                    t < 42.6f -> Callout(null, listOf(Spot.FB_WORD2))
                    else -> Callout(Spot.FB_FIX, listOf(Spot.FB_FIX, Spot.FB_WORD2), true, 4f)
                }
            },
        ),
        Beat(
            Plate.MY_WORDS, 44.6f, 48.4f, listOf(Ground.WHITE, Ground.GREEN), 46f, 196f,
            ring = 46.1f,
            callout = { Callout(Spot.FB_ADD, listOf(Spot.FB_ADD, Spot.FB_WORD3), pad = 4f) },
        ),
        Beat(
            Plate.DRAG, 48.9f, 52.8f, listOf(Ground.WHITE, Ground.GREEN), 56f, 292f,
            ring = 52.4f,
            callout = { Callout(Spot.GRP_DISC, listOf(Spot.GRP_DISC), true, 10f) },
        ),
        Beat(
            Plate.HOLD, 52.8f, 57.2f, listOf(Ground.WHITE, Ground.GREEN), 56f, 330f,
            ring = 56.8f,
            callout = { t ->
                if (t >= 54.4f && t < 56f) {
                    // Only from 54.4 up to 56 does the menu take over the callout.
                    Callout(Spot.GRP_MENU, listOf(Spot.GRP_MENU, Spot.GRP_DISC), pad = 4f)
                } else {
                    // Outside that window the disc is marked, and from 56.45 GRP_LABEL joins it;
                    // listOfNotNull drops the null before then.
                    Callout(Spot.GRP_DISC, listOfNotNull(Spot.GRP_DISC, if (t >= 56.45f) Spot.GRP_LABEL else null), true, 10f)
                }
            },
        ),
        Beat(
            Plate.OFF, 57.7f, 61.6f, listOf(Ground.WHITE, Ground.GREEN), 54f,
            bottom = 748f,
            ring = 60.2f,
            callout = { Callout(Spot.HOME_SWITCH, listOf(Spot.HOME_SWITCH), true, 6f) },
        ),
        Beat(Plate.NO_MORE, 61.8f, 64.8f, listOf(Ground.WHITE, Ground.GREEN), 62f, 300f, dim = 0.16f),
    )

    /**
     * Parts tile the whole reel with no gaps, each ending where the next starts; partAt reads only
     * each start, so the open, montage and end parts carry a label instead of a Plate.
     */
    val PARTS: List<Part> = listOf(
        Part(0f, 3.4f, said = R.string.film_a11y_open),
        Part(3.4f, 6.6f, Plate.OOPS),
        Part(6.6f, 9.6f, Plate.REWIND),
        Part(9.6f, 13f, Plate.ICON),
        Part(13f, 16.8f, Plate.TAP_FIX),
        Part(16.8f, 20.2f, Plate.BEFORE),
        Part(20.2f, 28f, said = R.string.film_a11y_montage),
        Part(28f, 33f, Plate.EVERY),
        Part(33f, 37f, Plate.NAME),
        Part(37f, 40.8f, Plate.NUMBER),
        Part(40.8f, 44.6f, Plate.FIX_EACH),
        Part(44.6f, 48.4f, Plate.MY_WORDS),
        Part(48.4f, 52.8f, Plate.DRAG),
        Part(52.8f, 57.2f, Plate.HOLD),
        Part(57.2f, 61.6f, Plate.OFF),
        Part(61.6f, 64.8f, Plate.NO_MORE),
        Part(64.8f, 68.2f, said = R.string.film_a11y_end),
    )

    // ── Cameras ───────────────────────────────────────────────────────────
    private val FULL = Cam()
    /**
     * Fully transparent camera, used to keep a scene out of view between its shown spans.
     */
    private val HID = Cam(alpha = 0f)

    // Each scene's cell while the four stacks hold the 2×2 grid.
    private val CELL: Map<SceneId, Cam> = mapOf(
        SceneId.TG to Cam(x = GRID_X0, y = GRID_Y0, s = CELL_SCALE, radius = 20f),
        SceneId.WA to Cam(x = GRID_X0 + CELL_WIDTH + 12f, y = GRID_Y0, s = CELL_SCALE, radius = 20f),
        SceneId.SMS to Cam(x = GRID_X0, y = GRID_Y0 + CELL_HEIGHT + 12f, s = CELL_SCALE, radius = 20f),
        SceneId.FB to Cam(x = GRID_X0 + CELL_WIDTH + 12f, y = GRID_Y0 + CELL_HEIGHT + 12f, s = CELL_SCALE, radius = 20f),
    )

    // Picture-in-picture at three corners.
    private val PIP_TR = Cam(x = W - PIP_WIDTH - 14f, y = 14f, s = PIP_SCALE, radius = 16f)
    /**
     * PIP_TR sits at x = 390 − 117 − 14 = 259; this one mirrors it with the same 14 margin on the
     * left.
     */
    private val PIP_TL = Cam(x = 14f, y = 14f, s = PIP_SCALE, radius = 16f)
    /**
     * y = 768 − 14 − 230.4 = 523.6, the same 14 margin from the bottom.
     */
    private val PIP_BR = Cam(x = W - PIP_WIDTH - 14f, y = H - 14f - PIP_HEIGHT, s = PIP_SCALE, radius = 16f)

    // ── The camera track ──────────────────────────────────────────────────
    /** How a keyframe's camera value is read: a literal camera, or one resolved against the Geometry. */
    private sealed interface Key
    /**
     * A keyframe value taken as it stands.
     */
    private data class At(val cam: Cam) : Key
    /**
     * Keyframe values that depend on the Geometry, computed in resolve each time they are read.
     */
    private enum class Named : Key { BUB1, BUB2, DRIFT }

    /** Where the film's anchors sit in design coordinates. */
    interface Geometry {
        /**
         * Anchor that DRIFT, the TG close-in and iris hold on screen or start from.
         */
        val badge: Offset
        /**
         * Anchor that BUB1 and BUB2 centre on screen.
         */
        val sent: Offset
    }

    /**
     * Anchor positions used when a caller of cam or iris passes no Geometry.
     */
    object DefaultGeometry : Geometry {
        override val sent: Offset = Offset(268f, 252f)
        override val badge: Offset = Offset(170f, 252f)
    }

    /**
     * The ease belongs to the span ending at this frame: track applies it to the blend from the
     * previous frame to this one.
     */
    private class Keyframe(val time: Float, val key: Key, val ease: (Float) -> Float = ::eio)
    /**
     * Shorthand that wraps a literal camera as an At key.
     */
    private fun keyframe(time: Float, cam: Cam, ease: (Float) -> Float = ::eio) = Keyframe(time, At(cam), ease)

    /**
     * getValue throws for a scene with no grid cell, so this only suits TG, WA, SMS and FB.
     */
    private fun cell(id: SceneId) = CELL.getValue(id)

    /**
     * Each scene's camera keyframes in ascending time: the first holds before it, the last holds
     * after it, and each span is eased by its end key. BUB1/BUB2/DRIFT resolve against the Geometry.
     */
    private val TRACK: Map<SceneId, List<Keyframe>> = mapOf(
        SceneId.TG to listOf(
            keyframe(0f, FULL),
            keyframe(2.75f, Cam(x = -0.02f * W, y = -0.02f * H, s = 1.04f), ::lin),
            Keyframe(3.3f, Named.BUB1, ::eio),
            Keyframe(6.6f, Named.BUB2, ::lin),
            keyframe(7.8f, FULL, ::eio),
            keyframe(20.2f, FULL),
            keyframe(20.65f, PIP_TR, ::eo),
            keyframe(21.2f, PIP_TR),
            keyframe(21.55f, PIP_TR.copy(x = W + 30f, alpha = 0f), ::eio),
            keyframe(28f, cell(SceneId.TG).copy(x = -170f, y = -150f, alpha = 0f)),
            keyframe(28.5f, cell(SceneId.TG), ::eo),
            keyframe(32.6f, cell(SceneId.TG)),
            keyframe(32.609997f, HID),
            keyframe(61.59f, Cam(x = -W, alpha = 0f)),
            keyframe(61.6f, Cam(x = -W)),
            keyframe(62.1f, FULL, ::eo),
            Keyframe(64.8f, Named.DRIFT, ::lin),
        ),
        SceneId.WA to listOf(
            keyframe(20.19f, Cam(x = W, alpha = 0f)),
            keyframe(20.2f, Cam(x = W)),
            keyframe(20.65f, FULL, ::eo),
            keyframe(22.8f, FULL),
            keyframe(23.25f, PIP_TL, ::eo),
            keyframe(23.7f, PIP_TL),
            keyframe(24f, PIP_TL.copy(x = -150f, alpha = 0f), ::eio),
            keyframe(28.15f, cell(SceneId.WA).copy(x = 430f, y = -150f, alpha = 0f)),
            keyframe(28.65f, cell(SceneId.WA), ::eo),
            keyframe(32.6f, cell(SceneId.WA)),
            keyframe(32.609997f, HID),
        ),
        SceneId.SMS to listOf(
            keyframe(22.79f, Cam(x = -W, alpha = 0f)),
            keyframe(22.8f, Cam(x = -W)),
            keyframe(23.25f, FULL, ::eo),
            keyframe(25.4f, FULL),
            keyframe(25.85f, PIP_TR, ::eo),
            keyframe(26.3f, PIP_TR),
            keyframe(26.6f, PIP_TR.copy(x = W + 30f, alpha = 0f), ::eio),
            keyframe(28.3f, cell(SceneId.SMS).copy(x = -170f, y = 808f, alpha = 0f)),
            keyframe(28.8f, cell(SceneId.SMS), ::eo),
            keyframe(32.6f, cell(SceneId.SMS)),
            keyframe(33f, FULL, ::eio),
            keyframe(37f, FULL),
            keyframe(37.45f, PIP_TL, ::eo),
            keyframe(37.7f, PIP_TL),
            keyframe(37.95f, PIP_TL.copy(x = -150f, alpha = 0f), ::eio),
        ),
        SceneId.FB to listOf(
            keyframe(25.39f, Cam(y = H, alpha = 0f)),
            keyframe(25.4f, Cam(y = H)),
            keyframe(25.85f, FULL, ::eo),
            keyframe(27.5f, FULL),
            keyframe(28.15f, cell(SceneId.FB), ::eio),
            keyframe(32.6f, cell(SceneId.FB)),
            keyframe(32.609997f, HID),
            keyframe(36.99f, Cam(x = W, alpha = 0f)),
            keyframe(37f, Cam(x = W)),
            keyframe(37.45f, FULL, ::eo),
            keyframe(48.4f, FULL),
            keyframe(48.85f, PIP_TR, ::eo),
            keyframe(49.1f, PIP_TR),
            keyframe(49.35f, PIP_TR.copy(x = W + 30f, alpha = 0f), ::eio),
        ),
        SceneId.GRP to listOf(
            keyframe(48.39f, Cam(x = W, alpha = 0f)),
            keyframe(48.4f, Cam(x = W)),
            keyframe(48.85f, FULL, ::eo),
            keyframe(57.2f, FULL),
            keyframe(57.65f, PIP_TR, ::eo),
            keyframe(57.9f, PIP_TR),
            keyframe(58.15f, PIP_TR.copy(x = W + 30f, alpha = 0f), ::eio),
        ),
        SceneId.HOME to listOf(
            keyframe(57.19f, Cam(y = H, alpha = 0f)),
            keyframe(57.2f, Cam(y = H)),
            keyframe(57.65f, FULL, ::eo),
            keyframe(61.6f, FULL),
            keyframe(62.05f, PIP_BR, ::eo),
            keyframe(62.3f, PIP_BR),
            keyframe(62.55f, PIP_BR.copy(x = W + 30f, alpha = 0f), ::eio),
        ),
    )

    /** The spans in which a scene is drawn on top; each span excludes its end. */
    private val TOP: Map<SceneId, List<ClosedFloatingPointRange<Float>>> = mapOf(
        SceneId.TG to listOf(20.2f..21.6f),
        SceneId.WA to listOf(22.8f..24.1f),
        SceneId.SMS to listOf(25.4f..26.7f, 32.6f..33.05f, 37f..38f),
        SceneId.FB to listOf(48.4f..49.4f),
        SceneId.GRP to listOf(57.2f..58.2f),
        SceneId.HOME to listOf(61.6f..62.6f),
    )

    /** The spans in which each scene is shown. */
    val SHOWN: Map<SceneId, List<ClosedFloatingPointRange<Float>>> = mapOf(
        SceneId.TG to listOf(0f..21.6f, 28f..33f, 61.59f..65.3f),
        SceneId.WA to listOf(20.19f..24f, 28.15f..33f),
        SceneId.SMS to listOf(22.79f..26.6f, 28.3f..37.95f),
        SceneId.FB to listOf(25.39f..33f, 36.99f..49.35f),
        SceneId.GRP to listOf(48.39f..58.15f),
        SceneId.HOME to listOf(57.19f..62.55f),
    )

    /** The beat whose span covers `t`, or null between beats. */
    fun beatAt(t: Float): Beat? = BEATS.firstOrNull { t >= it.a && t < it.b }

    /** The index of the last part whose start `t` has reached. */
    fun partAt(t: Float): Int = PARTS.indexOfLast { t >= it.from }.coerceAtLeast(0)

    /** Whether scene `id` is drawn on top at `t`. */
    fun onTop(id: SceneId, t: Float): Boolean = TOP[id].orEmpty().any { t >= it.start && t < it.endInclusive }

    /** The time scene `id` shows at `t`: inside a shown span it is `t`, between spans it holds the last end. */
    fun sceneTime(id: SceneId, t: Float): Float {
        // SHOWN spans per scene are ascending and non-overlapping, which the loop below relies on.
        val spans = SHOWN.getValue(id)
        return when {
            // Before the scene's first shown span its clock waits at that span's start, so a scene
            // that enters later starts from its first frame.
            t < spans.first().start -> spans.first().start
            else -> {
                // Outside every shown span the scene freezes at the end of the last span it lived through.
                var age = spans.first().start
                for (span in spans) {
                    when {
                        // t lies in a gap before this span, so the scene holds at the end of the
                        // previous one; for SMS, t = 27 returns 26.6.
                        t < span.start -> return age
                        // Inside a span the scene's clock is the film clock.
                        t <= span.endInclusive -> return t
                    }
                    age = span.endInclusive
                }
                // After the last span the scene stays at that span's end; for SMS, t = 40 gives
                // 37.95.
                age
            }
        }
    }

    /**
     * The 0.01 margin stops a time already on a still from returning that same still: from 5.0 the
     * next is 8.0. Past the last still the result is TOTAL.
     */
    fun nextStill(t: Float): Float = STILLS.firstOrNull { it > t + 0.01f } ?: TOTAL

    /**
     * From 5.0 the previous still is 2.0; before the first still it returns 2.0 rather than null.
     */
    fun previousStill(t: Float): Float = STILLS.lastOrNull { it < t - 0.01f } ?: STILLS.first()

    /**
     * A Cam places a design point p on screen at x + p·s, which is how the named keys are built.
     */
    private fun resolve(key: Key, geo: Geometry): Cam = when (key) {
        is At -> key.cam
        Named.BUB1, Named.BUB2 -> {
            val sent = geo.sent
            // BUB2 zooms slightly further than BUB1, so the span between them ends on a small
            // push-in.
            val s = if (key == Named.BUB1) 1.55f else 1.62f
            // Centres the sent bubble, then keeps the zoomed frame covering the screen.
            Cam(
                x = (195f - sent.x * s).coerceIn(W - s * W, 0f),
                y = (250f - sent.y * s).coerceIn(H - s * H, 0f),
                s = s,
            )
        }
        // Scales to 1.05 about the badge: x = badge.x·(1 − s) keeps the badge where it is on
        // screen. With the default badge (170, 252) this is x = −8.5, y = −12.6.
        Named.DRIFT -> {
            val badge = geo.badge
            val s = 1.05f
            Cam(x = badge.x - badge.x * s, y = badge.y - badge.y * s, s = s)
        }
    }

    private fun track(id: SceneId, t: Float, geo: Geometry): Cam {
        // getValue throws for a scene with no track, so every SceneId passed to cam needs an
        // entry.
        val frames = TRACK.getValue(id)
        // At or before the first keyframe, that frame holds.
        if (t <= frames[0].time) return resolve(frames[0].key, geo)
        for (i in 1 until frames.size) {
            if (t <= frames[i].time) {
                // Finds the first frame at or after t and blends from the frame before it;
                // keyframes must be in ascending time for this search to pick the right span.
                val p = pr(t, frames[i - 1].time, frames[i].time)
                // Both ends are resolved on every call, so the named keys follow any Geometry
                // passed in.
                return resolve(frames[i - 1].key, geo).mix(resolve(frames[i].key, geo), frames[i].ease(p))
            }
        }
        // After the last keyframe the scene holds there; for TG it ends on DRIFT, and cam takes
        // over from 64.8.
        return resolve(frames.last().key, geo)
    }

    /** The camera for scene `id` at `t`. */
    fun cam(id: SceneId, t: Float, geo: Geometry = DefaultGeometry): Cam {
        // For the four grid scenes the 32.6 to 33 window overrides TRACK, so their own keyframes
        // at 32.6 and 32.61 are never reached there.
        if (t >= GRID_ZOOM_START && t < GRID_ZOOM_END && CELL.containsKey(id)) {
            return zoomGrid(id, t)
        }
        // TG closes in from the DRIFT camera onto the badge, then hides.
        if (id == SceneId.TG && t >= CLOSE_START) {
            // From 65.3 TG is hidden; the iris carries the close from here.
            if (t >= 65.3f) return HID
            val drift = resolve(Named.DRIFT, geo)
            val badge = geo.badge
            val e = ei(pr(t, CLOSE_START, 65.3f))
            // Scale runs from the DRIFT scale of 1.05 toward 4.5 over 64.8 to 65.3.
            val s = lerp(drift.s, 4.5f, e)
            // The badge's on-screen position glides to the centre while the scale grows.
            val px = lerp(drift.x + badge.x * drift.s, 195f, e)
            // The start point is the badge's screen position under DRIFT, so the close-in picks up
            // from track's last frame; 195 and 384 are the frame centre.
            val py = lerp(drift.y + badge.y * drift.s, 384f, e)
            // Solves x + badge·s = px so the badge lands exactly at the gliding point at any
            // scale.
            return Cam(x = px - badge.x * s, y = py - badge.y * s, s = s)
        }
        return track(id, t, geo)
    }

    /** The zoom from the 2×2 grid to full-screen SMS between 32.6 and 33. */
    private fun zoomGrid(id: SceneId, t: Float): Cam {
        // Zoom progress over 32.6 to 33.
        val e = eio(pr(t, GRID_ZOOM_START, GRID_ZOOM_END))
        val c = cell(id)
        val g = cell(SceneId.SMS)
        // Grows the grid by up to 1/0.36 ≈ 2.78, which turns a cell's scale s = z·CELL_SCALE
        // from 0.36 into 1.
        val z = lerp(1f, 1f / CELL_SCALE, e)
        // Scales every cell about the SMS cell's corner while that corner slides to 0, so when e
        // reaches 1 SMS sits at (0, 0) at full scale and the other cells are pushed off frame:
        // FB's x becomes 152.4 × 2.78 ≈ 423, past W.
        val x = (c.x - g.x) * z + g.x * (1f - e)
        val y = (c.y - g.y) * z + g.y * (1f - e)
        val s = z * CELL_SCALE
        // Only SMS loses its rounded corners, reaching 0 as it fills the screen.
        val radius = if (id == SceneId.SMS) (1f - e) * 20f else 20f
        // The other cells fade over 32.85 to 32.95, before the zoom ends.
        val alpha = if (id != SceneId.SMS) 1f - pr(t, 32.85f, 32.95f) else 1f
        return Cam(x, y, s, alpha, radius)
    }

    /** The closing iris: from the badge out to full screen, then down onto `logo`. Null outside the close. */
    fun iris(t: Float, logo: Offset, geo: Geometry = DefaultGeometry): Iris? {
        // The iris runs from 64.8 to 66.2, starting with TG's close-in.
        if (t < CLOSE_START || t >= 66.200005f) return null
        val drift = resolve(Named.DRIFT, geo)
        val badge = geo.badge
        // The badge's screen position under the DRIFT camera, where the iris opens.
        val badgeAt = Offset(drift.x + badge.x * drift.s, drift.y + badge.y * drift.s)
        // First phase: the iris centre moves from the badge to the frame centre while the size
        // opens from 24 × 1.05 = 25.2 to 1900, more than twice the frame diagonal of about 861.
        return if (t < 65.350006f) {
            val e = ei(pr(t, CLOSE_START, 65.25f))
            // Centre movement runs over 64.8 to 65.3, matching the TG close-in, while the size
            // runs over the shorter 64.8 to 65.25.
            val m = eio(pr(t, CLOSE_START, 65.3f))
            Iris(
                Offset(lerp(badgeAt.x, 195f, m), lerp(badgeAt.y, 384f, m)),
                lerp(drift.s * 24f, 1900f, e),
                0.5f,
                1f,
            )
        } else {
            // Second phase: the centre moves from the frame centre to logo and the size closes
            // from 1900 to 96.
            val k = eio(pr(t, 65.350006f, 65.920006f))
            // The third argument eases from 0.5 to 0.22 only in the later 65.65 to 65.92, and the
            // fourth drops from 65.92 to 66.18, just before iris returns null at 66.2.
            Iris(
                Offset(lerp(195f, logo.x, k), lerp(384f, logo.y, k)),
                lerp(1900f, 96f, k),
                lerp(0.5f, 0.22f, pr(t, 65.65f, 65.920006f)),
                1f - pr(t, 65.920006f, 66.18f),
            )
        }
    }

    /**
     * Multiplies a term over 6.6 to 6.78 by one minus a term over 8.4 to 8.9, both inside the
     * REWIND beat (6.6 to 9.6).
     */
    fun rewind(t: Float): Float = pr(t, 6.6f, 6.78f) * (1f - pr(t, 8.4f, 8.9f))
}

/*
 * Float helpers for timed animation: pr turns a time into 0..1 progress within a window, the
 * easing curves reshape that progress, lerp maps it onto a value range, and win multiplies a
 * rising and a falling progress to fade in and then out.
 */

/** Progress of [t] through [a]..[b], clamped to 0..1. */
fun pr(t: Float, a: Float, b: Float): Float = ((t - a) / (b - a)).coerceIn(0f, 1f)

fun lerp(a: Float, b: Float, k: Float): Float = a + (b - a) * k

/** Linear easing. */
fun lin(x: Float): Float = x

/** Cubic ease-out. */
fun eo(x: Float): Float = 1f - (1f - x).pow(3)

/** Cubic ease-in. */
fun ei(x: Float): Float = x * x * x

/** Cubic ease-in-out. */
fun eio(x: Float): Float = if (x < 0.5f) 4f * x * x * x else 1f - (-2f * x + 2f).pow(3) / 2f

/** Back ease-out: overshoots slightly before settling at 1. */
fun bo(x: Float): Float {
    val overshoot = 1.70158f
    val scale = overshoot + 1f
    // At x = 0 this gives 1 − 2.70158 + 1.70158 = 0, and at x = 1 it gives 1, matching the other
    // curves' endpoints.
    return 1f + scale * (x - 1f).pow(3) + overshoot * (x - 1f).pow(2)
}

/** Clamps [v] to [a]..[b]. */
fun cl(v: Float, a: Float = 0f, b: Float = 1f): Float = min(max(v, a), b)

/** Rises from 0 to 1 over [a]..[b] and falls back to 0 over [c]..[d]. */
fun win(t: Float, a: Float, b: Float, c: Float, d: Float): Float = pr(t, a, b) * (1f - pr(t, c, d))
