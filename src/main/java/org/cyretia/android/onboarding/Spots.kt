/*
 * Collects layout coordinates reported during layout and turns them into rects in dp, first
 * relative to each spot's scene root and then, through that scene's camera at a given time, on the
 * stage. Callers set stage, density and roots and call put, and optionally putSub, before reading.
 * Until then reads return null, an empty list or the default geometry. Plate rects are returned
 * only for the beat held in plateBeat.
 */
package org.cyretia.android.onboarding

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates

internal class Spots {
    // The stage's coordinates, and the density that turns px into dp.
    var stage: LayoutCoordinates? = null
    /**
     * Every rect is divided by this, so leaving it at 1 yields px. For example, a 300px edge at
     * density 2.5 becomes 120.
     */
    var density: Float = 1f

    // Each scene root's coordinates, by SceneId ordinal.
    val roots = arrayOfNulls<LayoutCoordinates>(SceneId.entries.size)

    /**
     * These three arrays run in parallel and are indexed by Spot ordinal. A later put for the same
     * spot overwrites the earlier coordinates and scene.
     */
    private val at = arrayOfNulls<LayoutCoordinates>(Spot.entries.size)
    private val sub = arrayOfNulls<Rect>(Spot.entries.size)
    private val home = arrayOfNulls<SceneId>(Spot.entries.size)
    // Where the plate cards sit, measured the same way as the spots
    val plates = arrayOfNulls<LayoutCoordinates>(4)

    // The live geometry: measured centers, the default geometry's
    // values until a measurement is there.
    val geometry: Film.Geometry = object : Film.Geometry {
        // Each read measures the current layout again, so a spot that detaches falls back to the
        // default value.
        override val sent get() = inScene(Spot.TG_SENT)?.center ?: Film.DefaultGeometry.sent
        override val badge get() = inScene(Spot.TG_BADGE)?.center ?: Film.DefaultGeometry.badge
    }

    // The beat whose plates were last measured; any other beat gets
    // no plate rects.
    var plateBeat: Beat? = null
    fun plateRects(beat: Beat): List<Rect> {
        if (plateBeat != beat) return emptyList()
        val s = stage ?: return emptyList()
        if (!s.isAttached) return emptyList()
        // A null or detached card is dropped, so the list can hold fewer than four rects and its
        // indexes need not match the card slots.
        return plates.mapNotNull {
            if (it == null || !it.isAttached) return@mapNotNull null
            s.localBoundingBoxOf(it, false)
                .let { r -> Rect(r.left / density, r.top / density, r.right / density, r.bottom / density) }
        }
    }

    // Records a spot's coordinates and the scene it lives in; a null
    // scene means the spot sits on the stage itself.
    fun put(spot: Spot, scene: SceneId?, coords: LayoutCoordinates) {
        at[spot.ordinal] = coords
        home[spot.ordinal] = scene
    }

    // A sub-rect of the spot's box, in that box's own coordinates.
    // [inScene] uses it in place of the box's bounds; null clears it.
    fun putSub(spot: Spot, rect: Rect?) { sub[spot.ordinal] = rect }

    // A measured rect in dp in the spot's home scene's coordinates
    // (the stage's when it has none), or null while the spot or its
    // root is missing or detached.
    fun inScene(spot: Spot): Rect? {
        val c = at[spot.ordinal]?.takeIf { it.isAttached } ?: return null
        val scene = home[spot.ordinal]
        // Both the spot and its root must be attached. A detached root yields null even while the
        // spot itself is still attached.
        val root = (if (scene == null) stage else roots[scene.ordinal])?.takeIf { it.isAttached } ?: return null
        // With a sub-rect, only its top-left and bottom-right corners are mapped into the root.
        // Without one, the spot's whole bounding box is used.
        val r = sub[spot.ordinal]
            ?.let { Rect(root.localPositionOf(c, it.topLeft), root.localPositionOf(c, it.bottomRight)) }
            ?: root.localBoundingBoxOf(c, false)
        return Rect(r.left / density, r.top / density, r.right / density, r.bottom / density)
    }

    // [inScene] carried through the scene's [Film.cam] at time [t],
    // giving the rect on the stage.
    fun onStage(spot: Spot, t: Float, geo: Film.Geometry): Rect? {
        val r = inScene(spot) ?: return null
        val scene = home[spot.ordinal] ?: return r  // stage spots don't move
        val cam = Film.cam(scene, t, geo)
        // Only the two corners pass through the camera, and the stage rect is rebuilt from them.
        return Rect(cam.map(r.topLeft), cam.map(r.bottomRight))
    }
}
