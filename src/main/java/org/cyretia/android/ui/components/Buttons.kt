/*
 * Renders a themed button in one of the ButtonKind styles by choosing a Material 3 button
 * composable and colour set for each kind. Every branch shares the same sized modifier, horizontal
 * padding and content row, so only container type and colours differ between kinds. Colours come
 * from the LocalOromoColors theme local, and the Google style draws its own ring with GoogleMark
 * instead of loading an image.
 */
package org.cyretia.android.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.cyretia.android.ui.theme.LocalOromoColors

/**
 * Arc colours in drawing order: index 0 starts at the top and each next colour follows clockwise
 * by a quarter turn.
 */
private val GOOGLE_QUARTERS = listOf(
    Color(0xFFEA4335), Color(0xFFFBBC05), Color(0xFF34A853), Color(0xFF4285F4),
)

/**
 * A button in one of the [ButtonKind] styles — filled, tonal, outlined, text,
 * Google sign-in, raised, or on-brand.
 *
 * [large] fills the available width with a minimum height of 56dp and larger text.
 */
@Composable
fun OromoButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    kind: ButtonKind = ButtonKind.FILLED,
    icon: ImageVector? = null,
    large: Boolean = false,
    enabled: Boolean = true,
    /** Optional accent override, used by the OUTLINE and TEXT kinds. */
    color: Color? = null,
) {
    // Reading the composition local here ties every fallback colour below to the current theme.
    val c = LocalOromoColors.current
    // The caller's modifier comes first in the chain, so its own size or padding is applied before
    // the full width and 56dp minimum height.
    val sized = if (large) modifier.fillMaxWidth().heightIn(min = 56.dp) else modifier
    // TEXT buttons get 12dp side padding and every other kind gets 24dp.
    val padding = PaddingValues(horizontal = if (kind == ButtonKind.TEXT) 12.dp else 24.dp)
    // One content lambda is built once and passed to every branch, keeping mark, icon and label
    // layout identical across kinds, with 8dp gaps between them.
    val content: @Composable RowScope.() -> Unit = {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // With both GOOGLE and an icon, the order is ring, then icon, then label.
            if (kind == ButtonKind.GOOGLE) GoogleMark()
            if (icon != null) Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp))
            // Labels wrap to at most two lines.
            Text(text, fontSize = if (large) 16.sp else 14.sp, maxLines = 2)
        }
    }
    when (kind) {
        ButtonKind.FILLED -> Button(
            onClick = onClick,
            modifier = sized,
            enabled = enabled,
            contentPadding = padding,
            content = content,
        )

        ButtonKind.TONAL -> FilledTonalButton(
            onClick = onClick,
            modifier = sized,
            enabled = enabled,
            contentPadding = padding,
            content = content,
        )

        // A non-null color replaces both the text colour and the border; with null, they fall back
        // separately to accentText and outline.
        ButtonKind.OUTLINE -> OutlinedButton(
            onClick = onClick,
            modifier = sized,
            enabled = enabled,
            colors = ButtonDefaults.outlinedButtonColors(
                contentColor = color ?: c.accentText,
            ),
            border = BorderStroke(1.dp, color ?: c.outline),
            contentPadding = padding,
            content = content,
        )

        ButtonKind.TEXT -> TextButton(
            onClick = onClick,
            modifier = sized,
            enabled = enabled,
            colors = ButtonDefaults.textButtonColors(contentColor = color ?: c.accentText),
            contentPadding = padding,
            content = content,
        )

        // GOOGLE ignores the color argument and always uses the raised surface with ink text.
        ButtonKind.GOOGLE -> OutlinedButton(
            onClick = onClick,
            modifier = sized,
            enabled = enabled,
            colors = ButtonDefaults.outlinedButtonColors(
                containerColor = c.surfaceRaised,
                contentColor = c.ink,
            ),
            border = BorderStroke(1.dp, c.outline),
            contentPadding = padding,
            content = content,
        )

        // Same button type as TONAL, but with the raised surface as container and accent text.
        ButtonKind.RAISED -> FilledTonalButton(
            onClick = onClick,
            modifier = sized,
            enabled = enabled,
            colors = ButtonDefaults.filledTonalButtonColors(
                containerColor = c.surfaceRaised,
                contentColor = c.accentText,
            ),
            contentPadding = padding,
            content = content,
        )

        // ON_BRAND swaps brand roles: the container takes onBrand and the label takes brand.
        ButtonKind.ON_BRAND -> Button(
            onClick = onClick,
            modifier = sized,
            enabled = enabled,
            colors = ButtonDefaults.buttonColors(containerColor = c.onBrand, contentColor = c.brand),
            contentPadding = padding,
            content = content,
        )
    }
}

/** A ring of four coloured quarter arcs, drawn instead of a logo asset. */
@Composable
private fun GoogleMark() {
    Canvas(modifier = Modifier.size(20.dp)) {
        // A stroke straddles its path, so insetting by half the stroke keeps the ring inside the
        // canvas; at density 2, stroke is 8px, the canvas 40px, inset 4px and arc 32px, so the
        // stroke spans 0 to 40px.
        val stroke = 4.dp.toPx()
        val inset = stroke / 2
        val arc = androidx.compose.ui.geometry.Size(size.width - stroke, size.height - stroke)
        // Start angles are -90, 0, 90 and 180 degrees for i from 0 to 3, each sweeping 90 degrees
        // to close the ring.
        GOOGLE_QUARTERS.forEachIndexed { i, colour ->
            drawArc(
                color = colour,
                startAngle = -90f + 90f * i,
                sweepAngle = 90f,
                useCenter = false,
                topLeft = androidx.compose.ui.geometry.Offset(inset, inset),
                size = arc,
                style = Stroke(width = stroke),
            )
        }
    }
}
