/*
 * Builds the styled text used on onboarding plates and checks whether a group of lines fits the
 * width limit. styled colors the starred segments, plateStyle derives the type metrics from one
 * size, and plateGroupFits measures each line with both and converts pixels to dp through
 * spots.density.
 */
package org.cyretia.android.onboarding

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp
import kotlin.jvm.internal.Ref
import org.cyretia.android.ui.theme.OromoColors
import org.cyretia.android.ui.theme.figtree

/** True when every line, measured in dp at the current size, plus room for the REWIND
 *  icon (on REWIND plates only) and a size-based margin, fits within 358 dp. */
private fun plateGroupFits(
    g: List<String>, measurer: TextMeasurer, c: OromoColors,
    size: Ref.FloatRef, spots: Spots, beat: Beat,
): Boolean = g.all { ln ->
    measurer.measure(styled(ln, c.brand), plateStyle(size.element)).size.width / spots.density + (if (beat.plate == Plate.REWIND) size.element * 1.06f else 0f) + size.element * .6f <= 358f
}

/**
 * Letter spacing and line height scale with size: at 40 sp, spacing is -1.2 sp and line height
 * 43.2 sp.
 */
internal fun plateStyle(size: Float) = TextStyle(
    fontSize = size.sp, fontWeight = FontWeight.Bold, fontFamily = figtree,
    letterSpacing = (-0.030f * size).sp,
    lineHeight = (size * 1.08f).sp,
)

/** "*word*" → word drawn in the given green. */
private fun styled(line: String, g: Color): AnnotatedString = buildAnnotatedString {
    // Odd-indexed pieces are the starred ones: "a *b* c" splits into "a ", "b", " c", so only "b"
    // is colored, and an unpaired star colors everything after it.
    line.split("*").forEachIndexed { i, part ->
        if (i % 2 == 1) withStyle(SpanStyle(color = g)) { append(part) } else append(part)
    }
}
