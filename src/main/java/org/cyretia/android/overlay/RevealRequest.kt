package org.cyretia.android.overlay

/**
 * A reveal request: whether it is pending, its completion callback, the bottom inset
 * in pixels, and a callback that receives a bottom value.
 */
internal class RevealRequest(
    val pending: Boolean,
    val done: () -> Unit,
    val bottomInsetPx: Int,
    val onBottom: (Float) -> Unit,
)
