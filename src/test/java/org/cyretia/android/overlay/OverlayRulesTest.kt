/*
 * Unit-checks the overlay's layout and result functions by calling them directly with Box values
 * and numbers, so no window is shown. chooseAnchor and placeAtSpot decide where the pill sits
 * against the field, screen and keyboard, while spotFromDrop and dismissZoneFor handle dragging.
 * flaggedWordsFrom, startPage and BadgeState turn a CheckResult into drawer items, a starting page
 * and a badge.
 */
package org.cyretia.android.overlay

import org.cyretia.android.net.CheckResult
import org.cyretia.android.net.Pause
import org.cyretia.android.net.PauseKind
import org.cyretia.android.net.WordStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OverlayRulesTest {

    /**
     * A 1000×2000 screen. Boxes here read as left, top, right, bottom.
     */
    private val screen = Box(0, 0, 1000, 2000)
    /**
     * A 40-pixel pill, 8 pixels from the field and 8 from the screen edge.
     */
    private val m = AnchorMetrics(size = 40, gap = 8, edge = 8)

    @Test
    fun thePillKeepsItsCornerWhileItFitsElseTakesTheNearestFreeOneOrRestsInTheFieldAboveTheKeyboard() {
        val field = Box(0, 1000, 1000, 1100)
        // Nothing blocks the slot above the field's right end: x is 1000 − 8 − 40 = 952 and y is
        // 1000 − 8 − 40 = 952.
        assertEquals(Anchor(Corner.TR, 952, 952), chooseAnchor(field, screen, null, Edges.NONE, Corner.TR, null, m))
        // The keyboard covers the slot below: the corner above is nearer than the far side.
        val keyboard = Box(0, 1120, 1000, 2000)
        assertEquals(Anchor(Corner.TR, 952, 952), chooseAnchor(field, screen, keyboard, Edges.NONE, Corner.BR, null, m))
        // A field filling the screen leaves no corner free.
        val whole = Box(0, 0, 1000, 2000)
        // Inside the field it rests above the keyboard top: 1200 − 8 − 40 gives y = 1152.
        assertEquals(Anchor(Corner.BR, 952, 1152), chooseAnchor(whole, screen, Box(0, 1200, 1000, 2000), Edges.NONE, Corner.BR, null, m))
    }

    @Test
    fun aDropIsKeptAsFractionsOfTheScreenAndPlacedBackInsideItAndAboveTheKeyboard() {
        val pill = m.copy(width = 200)
        // Its centre in the right half: the pill rests on the right, by its right-end disc.
        val spot = spotFromDrop(480, 600, 200, 40, 40, screen)
        // The right-end disc's centre is the spot. For x, 480 + 200 − 20 = 660 gives 0.66; for y,
        // 600 + 20 = 620 gives 0.31, and placeAtSpot maps that back to (480, 600).
        assertEquals(PillSpot(0.66f, 0.31f), spot)
        assertEquals(Anchor(Corner.TR, 480, 600), placeAtSpot(spot, screen, null, Edges.NONE, null, pill))
        // A spot at 0.9 of the height would lie under a keyboard starting at 1500, so the pill is
        // lifted to 1500 − 8 − 40 = 1452.
        assertEquals(Anchor(Corner.BR, 480, 1452), placeAtSpot(PillSpot(0.66f, 0.9f), screen, Box(0, 1500, 1000, 2000), Edges.NONE, null, pill))
        // The top-left spot is pushed inside by the 8-pixel edge.
        assertEquals(Anchor(Corner.TL, 8, 8), placeAtSpot(PillSpot(0f, 0f), screen, null, Edges.NONE, null, pill))

        // The drop target sits above the keyboard, centred; its edge counts as on it.
        val zone = dismissZoneFor(screen, Edges.NONE, Box(0, 1500, 1000, 2000), target = 64, margin = 32, radius = 48)
        // The zone's centre is x 500 and y 1500 − 32 − 64/2 = 1436, with radius 48. A point 48 to
        // the right is inside and 49 is not.
        assertEquals(DismissZone(500, 1436, 48), zone)
        assertTrue(zone.contains(548, 1436))
        assertFalse(zone.contains(549, 1436))
    }

    @Test
    fun aCheckGivesOneItemPerFlaggedWordNearestTheCaretAndTheBadgeItsState() {
        val text = "nagga akkam nagga bareda"
        val r = CheckResult(mapOf("nagga" to WordStatus.ERROR, "akkam" to WordStatus.OK, "bareda" to WordStatus.UNKNOWN), null, null)
        // Only ERROR and UNKNOWN words become items, one per word. "nagga" appears at 0 and 12,
        // and the one at 12 is kept because it is nearer the caret at 15.
        val words = flaggedWordsFrom(text, r, caret = 15)
        assertEquals(listOf("nagga" to 12, "bareda" to 18), words.map { it.word to it.start })
        // startPage returns the index of the item nearest the caret: 1 (bareda) with the caret at
        // 24, and 0 with it at 15.
        assertEquals(1, startPage(words, 24))
        assertEquals(0, startPage(words, 15))

        assertEquals(BadgeState.ISSUES, BadgeState.of(r))
        // The count takes in both the ERROR and the UNKNOWN word. With only UNKNOWN words the
        // badge is UNKNOWN, a failure makes it OFFLINE, and a failure that carries a pause makes
        // it PAUSED.
        assertEquals(2, BadgeState.issueCount(r))
        assertEquals(BadgeState.UNKNOWN, BadgeState.of(r.copy(perWord = mapOf("bareda" to WordStatus.UNKNOWN))))
        assertEquals(BadgeState.OFFLINE, BadgeState.of(r.copy(failure = "http 503")))
        assertEquals(BadgeState.PAUSED, BadgeState.of(r.copy(failure = "http 429", pause = Pause(PauseKind.MINUTE, 1L))))
    }
}
