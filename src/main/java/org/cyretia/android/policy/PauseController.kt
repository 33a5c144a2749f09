/*
 * Stores the pause as a single epoch-ms deadline under one preference key. pauseUntil writes the
 * key, resume removes it, and every read builds a PauseState through the companion state(), where
 * a missing key reads as 0. asFlow rebuilds that state through watch whenever the key changes.
 */
package org.cyretia.android.policy

import android.content.SharedPreferences

import kotlinx.coroutines.flow.Flow

/**
 * Local pause of spell-checking, persisted in SharedPreferences so it survives process death.
 * A pause-until of [FOREVER] means off everywhere until [resume] is called.
 */
class PauseController(private val sp: SharedPreferences) {

    /** Paused until the absolute time [epochMs]. */
    fun pauseUntil(epochMs: Long) { sp.edit().putLong(PREF_KEY, epochMs).apply() }

    /** Non-reactive convenience read. */
    fun isPaused(nowMs: Long): Boolean = state().isPaused(nowMs)

    /** "Off until you turn me on" — held as the [FOREVER] sentinel so it survives app death. */
    fun isOffEverywhere(): Boolean = state().isOffEverywhere()

    /** Non-reactive read of the persisted state (see [PauseState]). */
    fun state(): PauseState = state(sp)

    /** Reactive pause state, re-emitted whenever the stored value changes ([watch]). */
    fun asFlow(): Flow<PauseState> = sp.watch(PREF_KEY) { state(it) }

    /**
     * Removing the key instead of writing 0 makes later reads fall back to the default 0, which
     * PauseState never counts as paused for a non-negative now.
     */
    fun resume() { sp.edit().remove(PREF_KEY).apply() }

    companion object {
        /**
         * Read and written by pauseUntil, resume, state() and asFlow's watch, so renaming it
         * leaves any stored pause unread.
         */
        const val PREF_KEY = "pause.untilMs"
        /**
         * Millisecond durations, so a deadline can be built as now plus one of them and passed to
         * pauseUntil.
         */
        const val ONE_HOUR_MS = 60L * 60L * 1000L
        const val ONE_DAY_MS = 24L * 60L * 60L * 1000L
        /** "Off until you turn it on, even across restarts": a pause-until that never lapses. */
        const val FOREVER = Long.MAX_VALUE / 2 // far beyond any real time, yet no overflow

        /** Non-reactive pause read, straight from prefs, without needing a controller instance. */
        fun state(prefs: SharedPreferences): PauseState =
            PauseState(prefs.getLong(PREF_KEY, 0L))
    }
}
