/*
 * Exercises the pill's window placement, dragging and long-press menu through Phone. It checks
 * where the window is laid out beside the field, and that a drop is remembered per app package. It
 * also checks what dropping on the dismiss target, or choosing a menu item, stores in Denylist and
 * PauseController. The mdpi 360×800 qualifier makes dp equal pixels, so positions compare directly
 * against the screen size.
 */
package org.cyretia.android.overlay

import android.view.Gravity
import android.view.MotionEvent
import android.view.WindowManager
import org.cyretia.android.a11y.Phone
import org.cyretia.android.policy.Denylist
import org.cyretia.android.policy.PauseController
import org.cyretia.android.ui.settings.settingsPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h800dp-mdpi")
class PillTest {

    companion object {
        @BeforeClass @JvmStatic
        fun server() {
            Phone.server
        }
    }

    @Test
    fun thePillRestsBesideTheFieldOrWhereItWasDroppedInThatApp() {
        val phone = Phone("Akkam jirta? Nagga bareda.")
        phone.send()
        phone.until("pill") { phone.sees("2 words to check") }
        // Above the field at its right end, the window growing up from the pill.
        val (gravity, x, y) = phone.pillAt
        assertEquals(Gravity.BOTTOM or Gravity.RIGHT, gravity)
        assertEquals(360 - phone.bounds.right, x)
        assertTrue(800 - y in phone.bounds.top - 16 until phone.bounds.top)

        // Dragged up to the left: it rests there, its window now growing from the pill's left edge.
        phone.touch(MotionEvent.ACTION_DOWN, 300f, 470f)
        phone.touch(MotionEvent.ACTION_MOVE, 200f, 300f)
        phone.touch(MotionEvent.ACTION_MOVE, 100f, 150f)
        // The x offset is read before ACTION_UP, so the test can check the drop keeps the spot the
        // drag reached.
        val left = phone.pillAt.second
        phone.touch(MotionEvent.ACTION_UP, 100f, 150f)
        val dropped = phone.pillAt
        assertEquals(Gravity.LEFT, dropped.first and Gravity.HORIZONTAL_GRAVITY_MASK)
        assertEquals(left, dropped.second)

        val pkg = phone.pkg
        // A different package falls back to the default place beside the field, and returning to
        // the first package restores the dropped position.
        phone.pkg = "com.example.mail"
        phone.send()
        phone.until("beside the other app's field") { phone.pillAt.first == Gravity.BOTTOM or Gravity.RIGHT }
        phone.pkg = pkg
        phone.send()
        phone.until("back at the drop") { phone.pillAt == dropped }
    }

    @Test
    fun aDropOnTheTargetSkipsTheAppUntilUndoneAndTheMenuPausesOrBlocks() {
        val phone = Phone("Akkam jirta? Nagga bareda.")
        val prefs = phone.app.settingsPrefs()
        phone.send()
        phone.until("pill") { phone.sees("2 words to check") }
        phone.touch(MotionEvent.ACTION_DOWN, 300f, 470f)
        phone.touch(MotionEvent.ACTION_MOVE, 250f, 550f)
        // The second frame shows up once the drag moves, and its centre is where the finger is
        // then moved and lifted.
        val target = phone.frames[1].layoutParams as WindowManager.LayoutParams
        val (tx, ty) = target.x + target.width / 2f to target.y + target.height / 2f
        phone.touch(MotionEvent.ACTION_MOVE, tx, ty)
        phone.touch(MotionEvent.ACTION_UP, tx, ty)
        phone.until("skipped") { phone.sees("Skipped") }
        // Dropping on the target adds the package to the denylist, and Undo removes it and checks
        // again.
        assertTrue(phone.pkg in Denylist.snapshot(prefs))
        phone.tap("Undo")
        phone.until("checked again") { phone.sees("2 words to check") }
        assertFalse(phone.pkg in Denylist.snapshot(prefs))

        phone.longPress("2 words to check")
        phone.tap("Pause for 1 hour")
        phone.until("paused") { phone.windows.isEmpty() }
        val until = PauseController.state(prefs).untilMs - System.currentTimeMillis()
        // An hour is 3,600,000 ms. The lower bound leaves room for time spent between the tap and
        // this read.
        assertTrue(until in 3_500_000..3_600_000)
        // While paused, a new send still shows no window.
        phone.send()
        phone.pass(1_000)
        assertTrue(phone.windows.isEmpty())

        PauseController(prefs).resume()
        phone.send()
        phone.until("pill") { phone.sees("2 words to check") }
        phone.longPress("2 words to check")
        // The menu's per-app switch stores the package in the same denylist the drop target uses.
        phone.tap("Turn off in this app")
        phone.until("blocked") { phone.windows.isEmpty() }
        assertTrue(phone.pkg in Denylist.snapshot(prefs))
    }
}
