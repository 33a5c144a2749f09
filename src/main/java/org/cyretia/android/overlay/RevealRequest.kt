package org.cyretia.android.overlay

/**
 * A reveal request: whether it is pending, its completion callback, the bottom inset
 * in pixels, and a callback that receives a bottom value. A data class, so a request
 * rebuilt with equal values keeps the reveal effect that is keyed on it.
 */
internal data class RevealRequest(
    val pending: Boolean,
    val done: () -> Unit,
    val bottomInsetPx: Int,
    val onBottom: (Float) -> Unit,
)
