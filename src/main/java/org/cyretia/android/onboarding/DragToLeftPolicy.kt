/*
 * Fills its parent and pins the first child, measured at natural size, so that its top-right
 * corner sits left of and slightly above DRAG_TO.
 */
package org.cyretia.android.onboarding

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

/**
 * Fills the available space and places the unconstrained first child left of [DRAG_TO]:
 * its right edge 22dp left of the point, its top 15dp above it.
 */
internal object DragToLeftPolicy : MeasurePolicy {
    override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
        val placeable = measurables.first().measure(Constraints())
        return layout(constraints.maxWidth, constraints.maxHeight) {
            // DRAG_TO is read as dp and rounded to pixels, and subtracting the width turns the
            // right edge into place's left coordinate; x = 100 at density 2 gives 156 px minus the
            // width.
            placeable.place(
                (DRAG_TO.x - 22f).dp.roundToPx() - placeable.width,
                (DRAG_TO.y - 15f).dp.roundToPx(),
            )
        }
    }
}
