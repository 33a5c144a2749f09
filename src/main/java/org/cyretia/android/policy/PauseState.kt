package org.cyretia.android.policy

/**
 * Immutable state of the local spell/keyboard pause; [isPaused] is a pure function of
 * epoch-ms timestamps.
 *
 * [untilMs] is an absolute epoch-ms deadline (0 = never paused).
 */
data class PauseState(val untilMs: Long) {
    /** Paused iff the deadline has not yet passed: untilMs = 0 (never paused) gives false for any non-negative now. */
    fun isPaused(nowMs: Long): Boolean = untilMs > nowMs

    /** "Off until you turn it on, even across restarts": the [PauseController.FOREVER] sentinel. */
    fun isOffEverywhere(): Boolean = untilMs >= PauseController.FOREVER
}
