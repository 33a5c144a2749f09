package org.cyretia.android.onboarding

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.cyretia.android.R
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

/** From the ready step's Watch demo: the film plays, pauses when left, keeps its place, replays and closes. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class FilmJobTest {

    private val app = RuntimeEnvironment.getApplication()
    private fun s(id: Int) = app.getString(id)

    @Before
    fun install() = installed()

    @Test
    fun watchDemoPlaysTheFilmWhichPausesWhenLeftKeepsItsPlaceThroughRecreationReplaysAndCloses() {
        val ready = Robolectric.buildActivity(
            OnboardingActivity::class.java,
            Intent(app, OnboardingActivity::class.java).putExtra(OnboardingActivity.EXTRA_STEP, "READY"),
        ).setup().get()
        FilmScreenOf(ready).click(s(R.string.demo_watch_long))
        val demo = Robolectric.buildActivity(DemoActivity::class.java, shadowOf(ready).nextStartedActivity).setup()

        var film = FilmScreenOf(demo.get())
        assertEquals(s(R.string.film_a11y_open), film.live())
        film.play(5f)
        assertTrue(s(R.string.film_oops_small) in film.live())
        demo.pause().resume() // leaving the screen pauses the film
        film.swipe(-200f) // swipes do not step a film in motion
        demo.recreate()
        film = FilmScreenOf(demo.get())
        film.play(3f)
        assertTrue(s(R.string.film_oops_small) in film.live())

        film.click(s(R.string.film_a11y_play))
        film.play(64f)
        assertEquals(s(R.string.film_a11y_end), film.live())
        film.click(s(R.string.demo_replay))
        assertEquals(s(R.string.film_a11y_open), film.live())
        film.click(s(R.string.demo_a11y_close))
        assertTrue(demo.get().isFinishing)
    }
}

/** The install-time permissions a device grants the app. */
fun installed() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
    Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.HIDE_OVERLAY_WINDOWS,
)

/** The screen [activity] composes, driven as a user does: time, taps, swipes and screen-reader actions. */
class FilmScreenOf(activity: Activity) {
    private val view = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ComposeView

    private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }
    private fun nodes() = view.semanticsOwners.flatMap { it.unmergedRootSemanticsNode.all() }
    private fun SemanticsNode.says(text: String) =
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().contains(text) ||
            config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text }
    private fun node(text: String) = nodes().lastOrNull { it.says(text) } ?: error("\"$text\" not shown")
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets [seconds] of film time pass, a frame every 0.1 s. */
    fun play(seconds: Float) = repeat((seconds * 10).toInt()) {
        view.frame(view.frameTimeNanos + 100_000_000)
        idle()
    }

    /** What the polite live region says. */
    fun live(): String = nodes().first { it.config.getOrNull(SemanticsProperties.TestTag) == FILM_LIVE_TAG }
        .config[SemanticsProperties.ContentDescription].single()

    /** The stage's spoken label: play, pause or next. */
    fun label(): String = nodes().first { it.config.getOrNull(SemanticsProperties.TestTag) == FILM_HIT_TAG }
        .config[SemanticsProperties.ContentDescription].single()

    fun click(text: String) {
        val at = node(text).boundsInRoot.center
        view.click(at.x, at.y)
        idle()
        play(0.1f)
    }

    /** A horizontal swipe across the middle of the screen, by [dx] pixels. */
    fun swipe(dx: Float) {
        val x = view.resources.displayMetrics.widthPixels / 2f - dx / 2
        val y = view.resources.displayMetrics.heightPixels / 2f
        view.press(x, y)
        for (i in 1..10) {
            view.frame(view.frameTimeNanos + 16_000_000)
            view.move(x + dx * i / 10, y)
        }
        view.release(x + dx, y)
        idle()
        play(0.1f)
    }

    /** Runs the stage's screen-reader action named [label]. */
    fun action(label: String) {
        val hit = nodes().first { it.config.getOrNull(SemanticsProperties.TestTag) == FILM_HIT_TAG }
        hit.config[SemanticsActions.CustomActions].first { it.label == label }.action()
        idle()
        play(0.1f)
    }
}
