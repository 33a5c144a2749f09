/*
 * Serializable word entry keyed by id; context lists default empty, initial defaults false.
 */
package org.cyretia.android.net

import kotlinx.serialization.Serializable

@Serializable
data class CheckItem(
    val id: String,
    val word: String,
    val left: List<String> = emptyList(),
    val right: List<String> = emptyList(),
    val initial: Boolean = false,
)
