/*
 * Serializable batch of CheckItem entries; suggest and realword flags default to false.
 */
package org.cyretia.android.net

import kotlinx.serialization.Serializable

@Serializable
data class CheckRequest(
    val items: List<CheckItem>,
    val suggest: Boolean = false,
    val realword: Boolean = false,
)
