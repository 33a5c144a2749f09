/*
 * Supplies the app's icons as 24-dp vectors. Each is a placeholder: one simple solid shape built
 * from a path string, different for every icon so they can be told apart.
 */
package org.cyretia.android.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/** The app's icon set, drawn on a 24x24 viewport in black and tinted by [androidx.compose.material3.Icon]. */
object OromoIcons {
    /**
     * Every val here is built once, when the object is first used, so every screen that draws an
     * icon shares one ImageVector. Adding an icon means one more line with its path, and evenOdd
     * set where parts must show as holes.
     */
    val add: ImageVector = icon("M11 5h2v6h6v2h-6v6h-2v-6H5v-2h6z")
    val appBlocking: ImageVector = icon("M7 2h10v20H7zM4 5.4L5.4 4 20 18.6 18.6 20z", evenOdd = true)
    val arrowBack: ImageVector = icon("M20 11v2H8l5 5-1.4 1.4L4 12l7.6-7.4L13 6l-5 5z")
    val batteryAlert: ImageVector = icon("M9 2h6v2h3v18H6V4h3zM11 8v6h2V8zM11 16v2h2v-2z", evenOdd = true)
    /**
     * The first subpath here also opens checkCircle, info, public and schedule. With evenOdd, any
     * area where a later subpath overlaps it is left unfilled.
     */
    val block: ImageVector = icon("M2 12a10 10 0 1 0 20 0a10 10 0 1 0-20 0zM5.6 7L7 5.6 18.4 17 17 18.4z", evenOdd = true)
    val book2: ImageVector = icon("M5 3h12a2 2 0 0 1 2 2v16H7a2 2 0 0 1-2-2zM7 17v2h10v-2z", evenOdd = true)
    val bugReport: ImageVector = icon("M8 7h8v11a4 4 0 0 1-8 0zM4 9h4v2H4zM16 9h4v2h-4zM4 14h4v2H4zM16 14h4v2h-4zM10 3h4v3h-4z")
    /**
     * Left on the NonZero default: with a single subpath there is no overlap for the fill rule to
     * decide.
     */
    val chat: ImageVector = icon("M3 3h18v14H7l-4 4z")
    val check: ImageVector = icon("M9 16.2L4.8 12l-1.4 1.4L9 19 21 7l-1.4-1.4z")
    val checkCircle: ImageVector = icon("M2 12a10 10 0 1 0 20 0a10 10 0 1 0-20 0zM10 16.4L6 12.4l1.4-1.4 2.6 2.6 6.6-6.6L18 8.4z", evenOdd = true)
    val chevronLeft: ImageVector = icon("M15.4 7.4L14 6l-6 6 6 6 1.4-1.4L10.8 12z")
    val chevronRight: ImageVector = icon("M8.6 7.4L10 6l6 6-6 6-1.4-1.4L13.2 12z")
    val close: ImageVector = icon("M19 6.4L17.6 5 12 10.6 6.4 5 5 6.4 10.6 12 5 17.6 6.4 19 12 13.4 17.6 19 19 17.6 13.4 12z")
    /**
     * No evenOdd here, so any area where the two subpaths overlap fills solid instead of leaving a
     * gap.
     */
    val delete: ImageVector = icon("M6 19a2 2 0 0 0 2 2h8a2 2 0 0 0 2-2V7H6zM19 4h-3.5l-1-1h-5l-1 1H5v2h14z")
    val Description: ImageVector = icon("M6 2h8l5 5v15H6zM8 12v2h8v-2zM8 16v2h6v-2z", evenOdd = true)
    val Download: ImageVector = icon("M11 3h2v9l3-3 1.4 1.4L12 15.8 6.6 10.4 8 9l3 3zM5 18h14v2H5z")
    val expandLess: ImageVector = icon("M7.4 15.4L6 14l6-6 6 6-1.4 1.4L12 10.8z")
    val expandMore: ImageVector = icon("M7.4 8.6L6 10l6 6 6-6-1.4-1.4L12 13.2z")
    /**
     * Starts with the same outline as chat; evenOdd makes the added subpaths show as gaps wherever
     * they lie over it.
     */
    val feedback: ImageVector = icon("M3 3h18v14H7l-4 4zM11 6h2v5h-2zM11 12h2v2h-2z", evenOdd = true)
    val home: ImageVector = icon("M12 3l9 8h-3v9h-4v-6h-4v6H6v-9H3z")
    val info: ImageVector = icon("M2 12a10 10 0 1 0 20 0a10 10 0 1 0-20 0zM11 10h2v7h-2zM11 7h2v2h-2z", evenOdd = true)
    val lock: ImageVector = icon("M5 10h14v11H5zM7 10V7a5 5 0 0 1 10 0v3h-2V7a3 3 0 0 0-6 0v3z")
    /**
     * Three subpaths on the NonZero rule: each one is filled in full, so any overlap between them
     * would stay solid.
     */
    val moreVert: ImageVector = icon("M10 4h4v4h-4zM10 10h4v4h-4zM10 16h4v4h-4z")
    val notifications: ImageVector = icon("M10 4a2 2 0 0 1 4 0v1a6 6 0 0 1 4 6v5l2 2v1H4v-1l2-2v-5a6 6 0 0 1 4-6zM10 21h4a2 2 0 0 1-4 0z")
    val openInNew: ImageVector = icon("M5 5h6v2H7v10h10v-4h2v6H5zM13 3h8v8l-3-3-5 5-2-2 5-5z")
    val pause: ImageVector = icon("M6 5h4v14H6zM14 5h4v14h-4z")
    val person: ImageVector = icon("M12 4a4 4 0 1 0 0 8a4 4 0 1 0 0-8zM4 20c0-4 4-6 8-6s8 2 8 6z")
    val PlayArrow: ImageVector = icon("M8 5v14l11-7z")
    val policy: ImageVector = icon("M12 2l8 3v6c0 5.5-3.4 9.7-8 11-4.6-1.3-8-5.5-8-11V5z")
    val powerSettingsNew: ImageVector = icon("M11 2h2v10h-2zM7.1 5.3l1.4 1.4a6 6 0 1 0 7 0l1.4-1.4a8 8 0 1 1-9.8 0z")
    /**
     * The backticks let the keyword-like name public serve as the property name.
     */
    val `public`: ImageVector = icon("M2 12a10 10 0 1 0 20 0a10 10 0 1 0-20 0zM3 11h18v2H3zM11 3h2v18h-2z", evenOdd = true)
    val refresh: ImageVector = icon("M12 4V1L8 5l4 4V6a6 6 0 1 1-6 6H4a8 8 0 1 0 8-8z")
    val schedule: ImageVector = icon("M2 12a10 10 0 1 0 20 0a10 10 0 1 0-20 0zM11 6h2v5.4l3.5 2.1-1 1.7L11 12.6z", evenOdd = true)
    /**
     * Three subpaths under evenOdd: a spot covered by one or three of them is filled, and a spot
     * covered by exactly two is left empty.
     */
    val search: ImageVector = icon("M10 3a7 7 0 1 0 0 14a7 7 0 1 0 0-14zM10 5a5 5 0 1 1 0 10a5 5 0 1 1 0-10zM15 16.4l1.4-1.4 5 5-1.4 1.4z", evenOdd = true)
    val settings: ImageVector = icon("M10 2h4l1 3 3-1 2 3-2 3 2 3-2 3-3-1-1 3h-4l-1-3-3 1-2-3 2-3-2-3 2-3 3 1zM12 9a3 3 0 1 0 0 6a3 3 0 1 0 0-6z", evenOdd = true)
    val smartphone: ImageVector = icon("M7 2h10v20H7zM9 4v14h6V4z", evenOdd = true)
    val textFields: ImageVector = icon("M3 5h11v3h-4v11H7V8H3zM14 11h7v2.5h-2.2V19h-2.6v-5.5H14z")
    /**
     * Two subpaths under evenOdd, so the one area both of them cover is left empty while the rest
     * of each is filled.
     */
    val translate: ImageVector = icon("M3 3h10v10H3zM11 11h10v10H11z", evenOdd = true)
    val warning: ImageVector = icon("M12 2L1 21h22zM11 9h2v6h-2zM11 16h2v2h-2z", evenOdd = true)
    /**
     * The last entry. Each icon is 24 by 24 dp by default, and an Icon given another size scales
     * the whole 24-unit viewport to that size.
     */
    val wifiOff: ImageVector = icon("M12 20L1 8c6-5 16-5 22 0zM2 4.3L3.3 3 21 20.7 19.7 22z", evenOdd = true)

    /**
     * One filled black path on the 24x24 viewport; [evenOdd] cuts overlapping parts out, which
     * draws the holes in ringed and marked shapes.
     */
    private fun icon(path: String, evenOdd: Boolean = false): ImageVector =
        ImageVector.Builder(defaultWidth = 24.dp, defaultHeight = 24.dp, viewportWidth = 24f, viewportHeight = 24f)
            .addPath(
                pathData = addPathNodes(path),
                pathFillType = if (evenOdd) PathFillType.EvenOdd else PathFillType.NonZero,
                fill = SolidColor(Color.Black),
            )
            .build()
}
