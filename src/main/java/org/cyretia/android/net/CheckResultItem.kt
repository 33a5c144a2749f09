/*
 * Holds one word's check result as a serializable data record.
 */
package org.cyretia.android.net

import kotlinx.serialization.Serializable

/**
 * Only id, word and status are required; missing optional fields decode as null.
 */
@Serializable
data class CheckResultItem(
    val id: String,
    val word: String,
    val status: String,
    val layer: String? = null,
    val candidate: String? = null,
    val realword: Boolean? = null,
    val suggestions: List<String>? = null
)
