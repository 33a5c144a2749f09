package org.cyretia.android.update

/** State of the in-app APK update flow (download → verify → install). */
sealed interface UpdateState {
    /** Nothing in progress. */
    data object Idle : UpdateState

    /** Streaming the APK; [total] is null when the size is unknown. */
    data class Downloading(val read: Long, val total: Long?) : UpdateState

    /** Checking the downloaded APK before any install. */
    data object Verifying : UpdateState

    /** The install has been started. */
    data object Installing : UpdateState

    /** Needs the "allow installs from this source" permission. */
    data object NeedsPermission : UpdateState

    /** Something failed with [error]. */
    data class Failed(val error: UpdateError) : UpdateState
}
