/*
 * Fixed dp values for the overlay's spacing, corner radii, component sizes and shadow elevations,
 * gathered in one object so every overlay composable reads the same numbers.
 */
package org.cyretia.android.ui.overlay

import androidx.compose.ui.unit.dp

/**
 * Fixed overlay metrics (spacing, radii, sizes and elevations), kept in one
 * place so the overlay composables use no raw `.dp` literals.
 */
object OverlayDims {
    // ---- spacing -----------------------------------------------------------
    val space1 = 4.dp
    /**
     * The spacing scale rises in 4 dp steps, so spaceN is N times 4 dp, from 4 dp to 24 dp.
     */
    val space2 = 8.dp
    val space3 = 12.dp
    val space4 = 16.dp
    val space5 = 20.dp
    val space6 = 24.dp

    // ---- radius ------------------------------------------------------------
    val radiusXs = 4.dp
    val radiusSm = 8.dp
    val radiusMd = 12.dp
    /** The popup sheet surfaces. */
    val radiusSheet = 28.dp

    // ---- sizes -------------------------------------------------------------
    /** Minimum touch target height/size. */
    val touchMin = 48.dp
    /** Standard pill height. */
    val pillH = 48.dp
    /** Larger pill height. */
    val pillHLarge = 56.dp
    /**
     * Width caps for the standard and large pills; the large pill pairs with pillHLarge.
     */
    val pillMaxW = 280.dp
    val pillMaxWLarge = 312.dp
    /** Circular disc. */
    val disc = 40.dp
    val icon = 26.dp
    val iconTiny = 13.dp
    /** The status-row leading glyph. */
    val iconStatus = 16.dp
    /** Secondary buttons. */
    val tinyTouch = 36.dp
    /**
     * Chips share tinyTouch's 36 dp, which is below touchMin's 48 dp.
     */
    val chipH = 36.dp
    val buttonH = 40.dp
    val handleW = 32.dp
    val sheetHeaderH = 64.dp
    /** Logo mark in the sheet header. */
    val logoSmall = 32.dp

    // ---- elevation ---------------------------------------------------------
    val shadowPill = 6.dp
    /**
     * Toasts and icons share the same 3 dp shadow.
     */
    val shadowToast = 3.dp
    val shadowIcon = 3.dp
    val shadowTiny = 2.dp
    val shadowSheet = 8.dp
}
