package org.cyretia.android.policy

/**
 * Tokens captured on each side of a position in a field. [initial] marks the
 * one-time seed a field receives on first focus.
 */
data class ContextWindow(
    val left: List<String>,
    val right: List<String>,
    val initial: Boolean = false,
)
