package org.cyretia.android.net

import kotlinx.serialization.Serializable

/** A server message for the home screen: its [id] (for dismissal) and its [text]. */
@Serializable
data class ClientMessage(
    val id: String,
    val text: String,
)
