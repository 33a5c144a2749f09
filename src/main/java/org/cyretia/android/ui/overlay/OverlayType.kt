/*
 * Builds every text style the overlay uses through one private helper, so each style differs only
 * in size, line height, weight and whether tabular figures are on; the styles are created once,
 * when the object is first used.
 */
package org.cyretia.android.ui.overlay

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import org.cyretia.android.ui.theme.figtree

/**
 * The overlay window's own type scale, all in Figtree with no letter spacing.
 * The count uses tabular figures so its width stays stable as it changes.
 */
internal object OverlayType {
    /**
     * Size and line height are whole numbers turned into sp; passing tnum sets the OpenType "tnum"
     * feature, and otherwise no font features are set.
     */
    private fun type(size: Int, line: Int, weight: FontWeight, tnum: Boolean = false) =
        TextStyle(
            fontSize = size.sp, fontWeight = weight, lineHeight = line.sp,
            letterSpacing = 0.sp, fontFamily = figtree,
            fontFeatureSettings = if (tnum) "tnum" else null,
        )

    val sheetTitle: TextStyle = type(20, 28, FontWeight.Medium)
    val emptyTitle: TextStyle = sheetTitle
    val snippet: TextStyle = type(16, 24, FontWeight.Normal)
    val pillSuggestion: TextStyle = type(14, 18, FontWeight.Bold)
    val label: TextStyle = type(14, 20, FontWeight.Medium)
    val bodySm: TextStyle = type(14, 20, FontWeight.Normal)
    val category: TextStyle = type(13, 18, FontWeight.Normal)
    val pillCategory: TextStyle = type(12, 16, FontWeight.Normal)
    val count: TextStyle = type(13, 16, FontWeight.Bold, tnum = true)
    val tooltip: TextStyle = type(12, 16, FontWeight.Medium)
    val hint: TextStyle = type(13, 18, FontWeight.Medium)
}
