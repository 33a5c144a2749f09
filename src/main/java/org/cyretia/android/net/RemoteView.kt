package org.cyretia.android.net

/**
 * Runtime view of the server's remote settings: update flag, pause state
 * with its text and end time, the advertised version and URL, and an
 * optional client message.
 */
data class RemoteView(
    val update: Boolean,
    val serverPaused: Boolean,
    val pauseText: String?,
    val untilMs: Long,
    val available: String?,
    val url: String?,
    val message: ClientMessage?,
)
