/*
 * Only Toggle carries data: its checked value, a change callback, and an enabled flag defaulting
 * to true.
 */
package org.cyretia.android.ui.components

/** Trailing affordance: none, a chevron, an external-link arrow, or a toggle. */
sealed interface Trailing {
    data object None : Trailing
    data object Chevron : Trailing
    data object External : Trailing
    data class Toggle(
        val checked: Boolean,
        val onChange: (Boolean) -> Unit,
        val enabled: Boolean = true,
    ) : Trailing
}
