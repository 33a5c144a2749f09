/*
 * Fills its parent and pins the first child, measured at natural size, so that its top-right
 * corner sits just below and right of DRAG_TO.
 */
package org.cyretia.android.onboarding

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

/**
 * Fills the available space and places the unconstrained first child below [DRAG_TO]:
 * its right edge 12dp right of the point, its top 30dp below it.
 */
internal object DragToBelowPolicy : MeasurePolicy {
    override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
        val placeable = measurables.first().measure(Constraints())
        return layout(constraints.maxWidth, constraints.maxHeight) {
            placeable.place(
                (DRAG_TO.x + 12f).dp.roundToPx() - placeable.width,
                (DRAG_TO.y + 30f).dp.roundToPx(),
            )
        }
    }
}
