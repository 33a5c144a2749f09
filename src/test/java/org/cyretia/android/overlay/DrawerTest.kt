/*
 * Drives the spell-check drawer end to end through Phone, which holds a text, a caret and the
 * overlay windows. send() submits the text, sees() and until() wait for a label or a text state,
 * and tap() presses a labelled item. The tests cover accepting a suggestion and undoing it,
 * ignoring a word, dictionary adds and their undo, and the field-kind and global off switches.
 * They also cover how the drawer reports a write the app refuses, alters, or finds stale.
 * Phone.writes decides what the app makes of each write: null refuses it, and any other string
 * becomes the field's text.
 */
package org.cyretia.android.overlay

import org.cyretia.android.a11y.Phone
import org.cyretia.android.policy.Denylist
import org.cyretia.android.policy.FieldKind
import org.cyretia.android.policy.FieldKindSwitches
import org.cyretia.android.policy.PauseController
import org.cyretia.android.policy.PersonalDict
import org.cyretia.android.ui.settings.settingsPrefs
import org.junit.Assert.assertEquals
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
class DrawerTest {

    companion object {
        @BeforeClass @JvmStatic
        fun server() {
            Phone.server
        }
    }

    @Test
    fun aChosenSuggestionIsWrittenInTheTypedCaseAndUndone() {
        val phone = Phone("Akkam jirta? nagga Bareda.")
        phone.send()
        // This text flags two words, nagga and Bareda, which the pill shows as a count.
        phone.until("issues") { phone.sees("2 words to check") }
        phone.tap("2 words to check")
        phone.until("suggestions") { phone.sees("Accept bareedaa") }
        phone.tap("Accept bareedaa")
        // The case typed is kept, and the caret after the word moves with it.
        phone.until("written") { phone.text == "Akkam jirta? nagga Bareedaa." && phone.caret == 28 }
        // Undo puts back both the text and the caret at 26, the end of the original text.
        // "Bareedaa" is two characters longer than "Bareda", which is why the caret was at 28.
        phone.tap("Undo")
        phone.until("undone") { phone.text == "Akkam jirta? nagga Bareda." && phone.caret == 26 }
    }

    @Test
    fun aWordIsIgnoredOnceAddedToTheDictionaryAndUndoneAndCheckingTurnsOff() {
        val phone = Phone("Akkam jirta? nagga Bareda.")
        val prefs = phone.app.settingsPrefs()
        phone.send()
        phone.until("issues") { phone.sees("2 words to check") }
        phone.tap("2 words to check")
        phone.until("drawer") { phone.sees("Words to check") }
        // Passing this window to tap() aims the presses at the drawer rather than at the pill.
        val drawer = phone.window("Words to check")
        // Ignoring drops the count to one without storing anything. Adding the other word then
        // stores "nagga" and leaves nothing flagged, so the pill falls back to its plain label.
        phone.tap("Ignore Bareda", drawer)
        phone.until("one left") { phone.sees("1 word to check") }
        phone.tap("Add nagga to your dictionary", drawer)
        phone.until("clean") { phone.sees("CyreTia spell checker") }
        assertEquals(listOf("nagga"), PersonalDict.all(prefs))
        // Undo from the drawer takes the word out of the dictionary again.
        phone.tap("Undo", drawer)
        phone.until("back") { phone.sees("1 word to check") }
        assertEquals(emptyList<String>(), PersonalDict.all(prefs))
        // Ignoring lasts until the next field focus.
        phone.send()
        phone.until("both again") { phone.sees("2 words to check") }

        // Off for this kind of field, then everywhere: the pill goes and stays away.
        val words = WordActions(PersonalDict(prefs), Denylist(), PauseController(prefs), FieldKindSwitches(prefs))
        words.turnOffForFieldType(FieldKind.INPUT_TEXT)
        phone.send()
        phone.until("hidden for the field type") { phone.windows.isEmpty() }
        // The field kind is switched back on first, so the empty window list that follows comes
        // from the global switch alone.
        FieldKindSwitches(prefs).turnOn(FieldKind.INPUT_TEXT)
        words.turnOffEverywhere()
        phone.send()
        // A fixed wait instead of until(), because what is checked is that nothing appears.
        phone.pass(1_000)
        assertTrue(phone.windows.isEmpty())
        assertTrue(PauseController(prefs).isOffEverywhere())
    }

    @Test
    fun aWriteTheAppRefusesChangesMoreOrFindsTheTextChangedIsShownOnItsItem() {
        val phone = Phone("Akkam jirta? nagga Bareda galatomi.")
        phone.send()
        phone.until("issues") { phone.sees("3 words to check") }
        phone.tap("3 words to check")
        phone.until("suggestions") { phone.sees("Accept galatoomi") }
        // Makes the app refuse the write, which the drawer reports on the item.
        phone.writes = { null }
        phone.tap("Accept galatoomi")
        phone.until("refused") { phone.sees("This app didn't accept the change.") }

        // The app writes the fix but adds to it: the fix stands, without an undo.
        phone.writes = { "$it " }
        phone.tap("Double-tap to expand")
        phone.tap("Spelling mistake: Bareda")
        phone.tap("Accept bareedaa")
        phone.until("no undo") { phone.sees("Fixed. Undo isn't available in this app.") }
        // The trailing space the app added stays in the field.
        assertEquals("Akkam jirta? nagga Bareedaa galatomi. ", phone.text)

        // Writes pass through unchanged again, but the field's text is edited before Accept, so
        // the suggestion no longer matches. The text is left exactly as edited.
        phone.writes = { it }
        phone.tap("Spelling mistake: nagga")
        phone.text = "Akkam jirta? naga Bareedaa galatomi. "
        phone.tap("Accept nagaa")
        phone.until("stale") { phone.sees("The text has changed. Check this word again.") }
        assertEquals("Akkam jirta? naga Bareedaa galatomi. ", phone.text)
    }
}
