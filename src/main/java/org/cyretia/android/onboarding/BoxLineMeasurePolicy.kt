/*
 * A single-line Compose layout for content that may be wider than its slot: it measures the first
 * child freely in width, takes the parent's full width and the child's height, and right-aligns
 * any overflow.
 */
package org.cyretia.android.onboarding

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import kotlin.math.min

/**
 * Lays out the first child at its own width, limited only in height. The layout takes the full
 * available width; a child wider than that is shifted left so its trailing edge meets the right edge.
 */
internal object BoxLineMeasurePolicy : MeasurePolicy {
    override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
        // Min sizes are 0 and max width unbounded, so the child reports its natural width;
        // children after the first are never measured.
        val size = measurables.first().measure(Constraints(maxHeight = constraints.maxHeight))
        return layout(constraints.maxWidth, size.height) {
            // Trailing edge at the right edge when too wide, else start at the left.
            val x: Int = min(0, constraints.maxWidth - size.width)
            // With maxWidth 300 and a 420-wide child, x = −120 and the child's last 300 pixels
            // show; a 200-wide child gets x = 0.
            size.place(x, 0)
        }
    }
}
