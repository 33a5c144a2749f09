/*
 * Wraps SheetState.hide behind the experimental opt-in; it suspends, so call it from a coroutine.
 */
package org.cyretia.android.ui.components

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState

/** Slide the sheet closed. */
@OptIn(ExperimentalMaterial3Api::class)
internal suspend fun hideSheet(state: SheetState) {
    state.hide()
}
