/*
 * Tests the film's script and transport as plain JVM logic, without Robolectric. Film's tables
 * place parts, beats and per-scene cameras on a 68.2 s reel. FilmState moves t by frame deltas and
 * by tap, next, previous, again and follow, each taking the FilmMode to apply. run feeds advance
 * one more 0.1 s frame than seconds*10, so a run lands just past its nominal time.
 */
package org.cyretia.android.onboarding

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The film's script and transport: what plays when across the 68.2 s, and how each mode moves. */
class FilmRulesTest {

    /** Plays [state] for [seconds] in frames of at most 0.1 s, as FilmClock does. */
    private fun FilmState.run(seconds: Float) = repeat((seconds * 10).toInt() + 1) { advance(0.1f) }

    /**
     * Fully opaque and spanning the whole 390 by 768 stage: e.g. x -20 at scale 1.2 reaches -20 +
     * 468 = 448 ≥ 390.
     */
    private fun covers(c: Cam) = c.alpha >= 1f && c.x <= 0f && c.y <= 0f && c.x + 390f * c.s >= 390f && c.y + 768f * c.s >= 768f

    @Test
    fun thePartsTileTheReelAndEachPlateIsShownInsideItsOwnPart() {
        // The parts start at 0, end at TOTAL and meet with no gap or overlap.
        assertEquals(0f, Film.PARTS.first().from)
        assertEquals(Film.TOTAL, Film.PARTS.last().to)
        Film.PARTS.zipWithNext { a, b -> assertEquals(a.to, b.from) }
        for (beat in Film.BEATS) {
            val part = Film.PARTS[Film.partAt(beat.a)]
            assertEquals(beat.plate, part.plate)
            assertTrue("${beat.plate} ends in its part", beat.b <= part.to)
        }
        // 6.6 s falls inside the REWIND beat, while 24 s and 66 s fall between beats.
        assertEquals(Plate.REWIND, Film.beatAt(6.6f)?.plate)
        assertNull(Film.beatAt(24f))
        assertNull(Film.beatAt(66f))
    }

    @Test
    fun eachMomentShowsOneSceneOnTheWholeStageAndAnOffSceneHoldsItsClock() {
        val shown = mapOf(
            10f to SceneId.TG, 22f to SceneId.WA, 24f to SceneId.SMS, 27f to SceneId.FB, 35f to SceneId.SMS,
            45f to SceneId.FB, 50f to SceneId.GRP, 60f to SceneId.HOME, 63f to SceneId.TG,
        )
        for ((t, id) in shown) {
            // The 0.002 threshold ignores near-zero alpha left over from fades, so exactly one
            // scene is visible.
            assertEquals("at $t", listOf(id), SceneId.entries.filter { Film.cam(it, t).alpha > 0.002f })
            assertTrue("at $t", covers(Film.cam(id, t)))
        }
        // The grid: the four chats side by side, none over the whole stage; then nothing under the close.
        assertEquals(listOf(SceneId.TG, SceneId.WA, SceneId.SMS, SceneId.FB), SceneId.entries.filter { Film.cam(it, 30f).alpha > 0f })
        assertTrue(SceneId.entries.none { covers(Film.cam(it, 30f)) })
        assertTrue(SceneId.entries.none { Film.cam(it, 66f).alpha > 0f })
        // SMS is not on stage at 27 s, and its scene clock reads 26.6 s there.
        assertEquals(26.6f, Film.sceneTime(SceneId.SMS, 27f))
        assertEquals(48.39f, Film.sceneTime(SceneId.GRP, 10f))
    }

    @Test
    fun motionPlaysTheWholeFilmATapPausesAndResumesAndReplayStartsOver() {
        val film = FilmState.start(FilmMode.MOTION)
        film.run(5f)
        film.tap(FilmMode.MOTION)
        film.run(1f)
        // Eleven frames ran while paused; the 0.11 tolerance allows the one frame on either side
        // of the tap.
        assertEquals(5f, film.t, 0.11f)
        film.tap(FilmMode.MOTION)
        film.run(70f)
        assertTrue(film.ended)
        assertFalse(film.playing)
        // After the end a tap does not restart; only again rewinds to 0 and plays.
        film.tap(FilmMode.MOTION)
        assertFalse(film.playing)
        film.again(FilmMode.MOTION)
        assertEquals(0f, film.t)
        assertTrue(film.playing)
    }

    @Test
    fun guidedStopsAtEachPartsEndAndStepsPartByPart() {
        val film = FilmState.start(FilmMode.GUIDED)
        // Guided play halts at the first part's end, and partAt still counts that moment as part
        // 0.
        film.run(10f)
        assertEquals(0, Film.partAt(film.t))
        assertFalse(film.playing)
        film.tap(FilmMode.GUIDED) // at the boundary a tap plays the next part
        assertEquals(3.4f, film.t)
        film.run(0.5f)
        film.tap(FilmMode.GUIDED) // pauses
        film.tap(FilmMode.GUIDED) // resumes the same part
        film.run(10f)
        assertEquals(1, Film.partAt(film.t))
        film.previous(FilmMode.GUIDED) // over a second in: the same part again
        assertEquals(3.4f, film.t)
        film.previous(FilmMode.GUIDED) // at its start: the part before
        assertEquals(0f, film.t)
        // Stepping next once per part carries it to the end.
        repeat(Film.PARTS.size) { film.next(FilmMode.GUIDED) }
        film.run(10f)
        assertTrue(film.ended)
        film.again(FilmMode.GUIDED)
        assertEquals(0f, film.t)
        // again also resets the stop point to the first part's end.
        assertEquals(FilmState.partEnd(0), film.stopAt)
    }

    @Test
    fun stillsStepThroughAStillOfEveryPlateWithItsPlatesFullyInAndNeverPlay() {
        val film = FilmState.start(FilmMode.STILLS)
        val seen = mutableListOf(film.t)
        while (!film.ended) {
            film.next(FilmMode.STILLS)
            seen += film.t
        }
        // Stills visit exactly Film.STILLS in order, from the first still to the end.
        assertEquals(Film.STILLS.toList(), seen)
        // Each beat has a still at least 0.8 s after it starts and more than 0.3 s before it ends,
        // so its plate is fully in.
        for (beat in Film.BEATS) assertTrue("${beat.plate}", seen.any { it >= beat.a + 0.8f && it < beat.b - 0.3f })
        film.tap(FilmMode.STILLS)
        film.previous(FilmMode.STILLS)
        // From the end, previous lands on 63.2 s, and a tap does not start play.
        assertEquals(63.2f, film.t)
        assertFalse(film.playing)
        film.again(FilmMode.STILLS)
        // again returns to the first still at 2 s, and previous there stays put.
        assertEquals(2f, film.t)
        film.previous(FilmMode.STILLS)
        assertEquals(2f, film.t)
    }

    @Test
    fun aModeChangeMidFilmMovesTheStopPointOrStopsPlay() {
        val film = FilmState.start(FilmMode.MOTION)
        film.run(10f)
        // Switched to guided at 10 s, play stops at the end of part 3, the part it was in.
        film.follow(FilmMode.GUIDED)
        film.run(10f)
        assertEquals(FilmState.partEnd(3), film.t)
        film.follow(FilmMode.MOTION)
        film.tap(FilmMode.MOTION)
        film.run(1f)
        // Back in motion, a tap plays on into part 4.
        assertEquals(4, Film.partAt(film.t))
        film.follow(FilmMode.STILLS)
        assertFalse(film.playing)
    }
}
