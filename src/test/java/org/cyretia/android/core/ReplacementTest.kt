/*
 * Checks the text helpers that put a chosen suggestion in place: findWordAt finds the word around
 * a caret, restoreCase carries the typed word's casing and apostrophe onto the suggestion,
 * replaceWord swaps it into the text and adjustCaret moves the caret.
 */
package org.cyretia.android.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ReplacementTest {

    @Test
    fun suggestionReplacesTheWordAtTheCaretWithTheTypedCase() {
        val text = "Akkam jirta Nagaa?"
        // Caret 14 lies inside "Nagaa", which spans 12 up to but not including 17.
        val range = findWordAt(text, 14)!!
        assertEquals(Range(12, 17), range)
        val fix = restoreCase(text.substring(range.start, range.end), "nagaan")
        assertEquals("Akkam jirta Nagaan?", replaceWord(text, range, fix))
        // Inside the word the caret lands at the end of the fix; after it, it moves by the growth.
        assertEquals(18, adjustCaret(14, range, fix))
        assertEquals(19, adjustCaret(18, range, fix))
        assertEquals(3, adjustCaret(3, range, fix))
    }

    @Test
    fun noWordAtTheEndOfTextOrOnApostrophesAlone() {
        // A caret at the very end gives no word, apostrophes alone are no word, and an apostrophe
        // between letters belongs to the word.
        assertNull(findWordAt("abc", 3))
        assertNull(findWordAt("a '' b", 2))
        assertEquals(Range(0, 5), findWordAt("ba'aa ni", 2))
    }

    @Test
    fun caseAndApostropheFollowTheTypedWord() {
        // An all-caps typed word makes the suggestion all caps, a mixed case is kept as typed, and
        // the typed curly apostrophe replaces the suggestion's straight one.
        assertEquals("BARUU", restoreCase("BARU", "baruu"))
        assertEquals("oRomo", restoreCase("oRomo", "oRomo"))
        assertEquals("ba’aa", restoreCase("ba’a", "ba'aa"))
    }
}
