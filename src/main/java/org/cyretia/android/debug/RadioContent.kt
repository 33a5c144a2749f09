/*
 * Shows three fixed duration choices as a radio group whose selected index lives in a caller-owned
 * MutableIntState, so the caller reads the choice.
 */
package org.cyretia.android.debug

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.unit.dp
import org.cyretia.android.ui.components.RadioRow

/** Single-select radio choices bound to [choice]; each row selects its own index. */
@Composable
internal fun ColumnScope.RadioContent(choice: MutableIntState) {
    // Each row's list position is the stored value (0, 1 or 2), and only rows after the first draw
    // a divider.
    listOf("For 1 hour", "For 24 hours", "Until I turn it back on").forEachIndexed { i, label ->
        RadioRow(label, choice.intValue == i, { choice.intValue = i }, inset = 24.dp, divider = i > 0)
    }
}
