/*
 * Holds the app's type scale: every style is set in Figtree, the bundled font family loaded from
 * its four weight files, with no extra letter spacing.
 */
package org.cyretia.android.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import org.cyretia.android.R

/** Figtree, the app's typeface, in the four weights it ships with. */
val figtree = FontFamily(
    Font(R.font.figtree_regular, FontWeight.Normal),
    Font(R.font.figtree_medium, FontWeight.Medium),
    Font(R.font.figtree_semibold, FontWeight.SemiBold),
    Font(R.font.figtree_bold, FontWeight.Bold),
)

/**
 * The app's text styles, largest first. Callers copy a style to change one property, so each
 * style carries its full size, line height and weight.
 */
object OromoType {
    private fun type(size: Int, line: Int, weight: FontWeight) =
        TextStyle(fontSize = size.sp, lineHeight = line.sp, fontWeight = weight, letterSpacing = 0.sp, fontFamily = figtree)

    val display: TextStyle = type(32, 40, FontWeight.Bold)
    val headline: TextStyle = type(24, 32, FontWeight.SemiBold)
    val titleLg: TextStyle = type(22, 28, FontWeight.SemiBold)
    val title: TextStyle = type(16, 24, FontWeight.SemiBold)
    val bodyLg: TextStyle = type(16, 24, FontWeight.Normal)
    val body: TextStyle = type(14, 20, FontWeight.Normal)
    val label: TextStyle = type(14, 20, FontWeight.Medium)
    /** Section labels above list groups. */
    val section: TextStyle = type(14, 20, FontWeight.SemiBold)
    val caption: TextStyle = type(12, 16, FontWeight.Medium)
}
