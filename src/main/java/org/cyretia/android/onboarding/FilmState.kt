/*
 * Holds the playhead t, a playing flag and a stop point as Compose state. advance moves t forward
 * by elapsed time and halts at stopAt, while tap, next, previous, again and follow reposition t,
 * pick stopAt for the mode and start or pause play. Saver keeps all three values across
 * recreation.
 */
package org.cyretia.android.onboarding

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.setValue

/** A virtual clock and transport for the film. In MOTION and GUIDED it plays
 * the film; in STILLS it is a cursor over the still frames. */
class FilmState(t: Float = 0f, playing: Boolean = false, stopAt: Float = Film.TOTAL) {
    var t by mutableFloatStateOf(t)
    var playing by mutableStateOf(playing)

    /** Where the current run ends — a part boundary (GUIDED), or the film's end. */
    var stopAt by mutableFloatStateOf(stopAt)

    /**
     * The 0.01 tolerance below 68.2 lets float drift still count as the end; once ended, tap and
     * next do nothing.
     */
    val ended: Boolean get() = t >= Film.TOTAL - 0.01f

    /** One action per mode. */
    fun tap(mode: FilmMode) {
        when (mode) {
            FilmMode.MOTION -> if (!ended) playing = !playing
            FilmMode.STILLS -> if (!ended) t = Film.nextStill(t)
            FilmMode.GUIDED -> when {
                playing -> playing = false
                ended -> Unit
                // A GUIDED pause short of the boundary resumes the same part; a pause at the
                // boundary moves on to the next part.
                t < stopAt - 0.01f -> playing = true
                else -> next(mode)            // part reached: step to the next
            }
        }
    }

    /** Plays the next part, or steps to the next still in STILLS. */
    fun next(mode: FilmMode) {
        if (ended) return
        if (mode == FilmMode.STILLS) {
            t = Film.nextStill(t)
            return
        }
        val i = Film.partAt(t) + 1
        if (i > Film.PARTS.lastIndex) return
        playPart(i, mode)
    }

    /** Replays the current part when more than a second into it, else the
     * previous part; one still back in STILLS. */
    fun previous(mode: FilmMode) {
        if (mode == FilmMode.STILLS) {
            t = Film.previousStill(t)
            return
        }
        val cur = Film.partAt(t)
        // If the part starts at 10 and t = 11.5, the same part restarts; at t = 10.6 the one
        // before plays, or part 0 again.
        val i = if (t - Film.PARTS[cur].from > 1f) cur else (cur - 1).coerceAtLeast(0)
        playPart(i, mode)
    }

    private fun playPart(i: Int, mode: FilmMode) {
        val part = Film.PARTS[i]
        t = part.from
        stopAt = if (mode == FilmMode.GUIDED) partEnd(i) else Film.TOTAL
        playing = true
    }

    /** Run the film again from the start. */
    fun again(mode: FilmMode) {
        when (mode) {
            FilmMode.MOTION -> { t = 0f; stopAt = Film.TOTAL; playing = true }
            FilmMode.STILLS -> { t = Film.STILLS.first(); playing = false }
            FilmMode.GUIDED -> playPart(0, mode)
        }
    }

    /** Resets the stop point for the mode: the film's end in MOTION, the
     * current part's end in GUIDED. */
    fun follow(mode: FilmMode) {
        when (mode) {
            FilmMode.MOTION -> stopAt = Film.TOTAL
            FilmMode.STILLS -> playing = false     // never starts the film
            // coerceAtLeast stops stopAt from falling behind t, which would make advance snap t
            // backwards.
            FilmMode.GUIDED -> stopAt = partEnd(Film.partAt(t)).coerceAtLeast(t)
        }
    }

    /**
     * With t = 9.99, stopAt = 10 and dt = 0.016, t lands exactly on 10 and play stops, which
     * GUIDED's boundary test relies on.
     */
    fun advance(dt: Float) {
        if (!playing) return
        val nt = t + dt
        if (nt >= stopAt) {
            t = stopAt
            playing = false
        } else {
            t = nt
        }
    }

    companion object {
        /** The state each mode opens on: MOTION plays the whole film;
         * GUIDED plays the first part; STILLS rests on the first still. */
        fun start(mode: FilmMode) = when (mode) {
            FilmMode.MOTION -> FilmState(playing = true)
            FilmMode.STILLS -> FilmState(t = Film.STILLS.first())
            FilmMode.GUIDED -> FilmState(stopAt = partEnd(0), playing = true)
        }

        /**
         * The array order is t, playing as 1 or 0, then stopAt; save and restore must agree on
         * these indices.
         */
        val Saver = Saver<FilmState, FloatArray>(
            save = { floatArrayOf(it.t, if (it.playing) 1f else 0f, it.stopAt) },
            restore = { FilmState(it[0], it[1] > 0f, it[2]) },
        )

        /** GUIDED's play-to boundary: just before part i's end, or the
         * film's end for the last part. */
        fun partEnd(i: Int) = if (i == Film.PARTS.lastIndex) Film.TOTAL
            else Film.PARTS[i].to - 0.001f
    }
}
