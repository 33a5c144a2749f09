/*
 * Checks how the onboarding film picks its mode from the phone's settings, each test opening a
 * fresh DemoActivity driven through FilmScreenOf. With touch exploration on, the film plays one
 * part and stops there, and the stage's screen-reader next and previous actions step it. With the
 * animator duration scale at zero, it rests on stills that taps and swipes step. The duration
 * scale is process-wide, so the @After puts it back to 1 for later tests.
 */
package org.cyretia.android.onboarding

import android.animation.ValueAnimator
import android.view.accessibility.AccessibilityManager
import org.cyretia.android.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The player's modes as the phone's settings pick them, and how each is stepped. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class FilmPlayerTest {

    private val app = RuntimeEnvironment.getApplication()
    private fun s(id: Int) = app.getString(id)
    private fun open() = FilmScreenOf(Robolectric.buildActivity(DemoActivity::class.java, DemoActivity.intent(app)).setup().get())

    @Before
    fun install() = installed()

    @After
    fun animationsOn() = ValueAnimator.setDurationScale(1f)

    @Test
    fun withTouchExplorationTheFilmPlaysPartByPartAndScreenReaderActionsStepIt() {
        // Set before open, so the film starts in the screen-reader mode.
        shadowOf(app.getSystemService(AccessibilityManager::class.java)).setTouchExplorationEnabled(true)
        val film = open()
        // Five seconds in, it still reads the opening and offers next: play stopped at the end of
        // the first part.
        film.play(5f)
        assertEquals(s(R.string.film_a11y_open), film.live())
        assertEquals(s(R.string.film_a11y_next), film.label())

        film.action(s(R.string.film_a11y_next))
        film.play(5f)
        assertTrue(s(R.string.film_oops_small) in film.live())
        assertEquals(s(R.string.film_a11y_next), film.label())
        film.action(s(R.string.film_a11y_next))
        assertTrue(s(R.string.film_rewind_small) in film.live())
        // previous steps back one part.
        film.action(s(R.string.film_a11y_previous))
        assertTrue(s(R.string.film_oops_small) in film.live())
    }

    @Test
    fun withAnimationsOffTheFilmRestsOnStillsThatTapsAndSwipesStep() {
        // Animations are off before the screen opens, so the film starts on stills.
        ValueAnimator.setDurationScale(0f)
        val film = open()
        film.play(3f)
        assertEquals(s(R.string.film_a11y_open), film.live())
        assertEquals(s(R.string.film_a11y_next), film.label())

        film.click(s(R.string.film_a11y_next))
        assertTrue(s(R.string.film_oops_small) in film.live())
        // A leftward (negative) swipe steps forward and a rightward one steps back; three seconds
        // of time then change nothing, because stills never play.
        film.swipe(-200f)
        assertTrue(s(R.string.film_rewind_small) in film.live())
        film.swipe(200f)
        film.play(3f)
        assertTrue(s(R.string.film_oops_small) in film.live())
    }
}
