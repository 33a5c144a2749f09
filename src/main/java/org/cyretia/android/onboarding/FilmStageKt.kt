/*
 * Draws a two-triangle icon with a Compose Canvas, sized from one base value so a single number
 * scales the whole mark.
 */
package org.cyretia.android.onboarding

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.unit.dp

// Draws the rewind mark icon: two left-pointing triangles on a 34x22 grid.
@Composable
private fun RewindMark(color: Color, baseSize: Float) {
    // The canvas is 0.86 by 0.60 of baseSize in dp, so a baseSize of 50 gives a 43 by 30 dp icon.
    Canvas(modifier = Modifier.size(width = (baseSize * 0.86f).dp, height = (baseSize * 0.60f).dp)) {
        // Grid units map to pixels separately on each axis, so the triangles stretch to fill
        // whatever size the canvas gets.
        val sx = size.width / 34f
        val sy = size.height / 22f
        val left = Path().apply {
            moveTo(16f * sx, 2f * sy)
            lineTo(16f * sx, 20f * sy)
            lineTo(3f * sx, 11f * sy)
            close()
        }

        // The right triangle's tip sits at x 18, two grid units past the left triangle's flat edge
        // at 16, which leaves a gap between them.
        val right = Path().apply {
            moveTo(31f * sx, 2f * sy)
            lineTo(31f * sx, 20f * sy)
            lineTo(18f * sx, 11f * sy)
            close()
        }
        drawPath(left, color = color)
        drawPath(right, color = color)
    }
}
