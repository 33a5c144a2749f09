/*
 * Wraps DictionaryTab as a composable callable that is bound to one SharedPreferences instance.
 */
package org.cyretia.android.ui

import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import org.cyretia.android.ui.settings.DictionaryTab

private class DictionaryTabContent(private val prefs: SharedPreferences) {
    @Composable
    operator fun invoke(back: () -> Unit) {
        // The caller's back lambda is passed through unchanged, so DictionaryTab closes itself
        // through it.
        DictionaryTab(prefs, back = back)
    }
}
