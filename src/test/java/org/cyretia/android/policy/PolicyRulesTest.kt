/*
 * Checks the stored policy objects against one "service" preferences file: pause deadlines, the
 * personal dictionary, the denylist, per-field-kind switches, and which tokens go into a WordList.
 * Several checks build a second instance or use a static reader over the same preferences, showing
 * that state is read back from storage rather than kept only in memory.
 */
package org.cyretia.android.policy

import android.content.Context
import android.content.SharedPreferences
import org.cyretia.android.a11y.Tokenizer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PolicyRulesTest {

    /**
     * A new application per test means this file starts empty in each test.
     */
    private val prefs: SharedPreferences =
        RuntimeEnvironment.getApplication().getSharedPreferences("service", Context.MODE_PRIVATE)

    @Test
    fun pauseLapsesAtItsDeadlineAndForeverHoldsUntilResumed() {
        val pause = PauseController(prefs)
        pause.pauseUntil(1_000L)
        // The deadline is exclusive: 999 is still paused and 1000 is not.
        assertTrue(pause.isPaused(999L))
        assertFalse(pause.isPaused(1_000L))
        pause.pauseUntil(PauseController.FOREVER)
        assertTrue(pause.isOffEverywhere())
        pause.resume()
        assertFalse(pause.isPaused(0L))
        // resume clears the stored deadline back to 0.
        assertEquals(0L, pause.state().untilMs)
    }

    @Test
    fun personalDictionaryKeepsCanonicalWordsAndTheirFirstSource() {
        val dict = PersonalDict(prefs)
        // Words are trimmed and lower-cased. A later add of the same word keeps the first source
        // and time (TYPED at 5000), and a blank entry is skipped.
        dict.add("  Nagaa ", WordSource.TYPED, nowMs = 5_000L)
        dict.addAll(listOf("nagaa", "Baruu", " "), WordSource.IMPORT, nowMs = 9_000L)
        val other = PersonalDict(prefs)
        assertTrue(other.isKnown("NAGAA"))
        // all() lists words in the order added, not sorted.
        assertEquals(listOf("nagaa", "baruu"), other.all())
        assertEquals(WordInfo(WordSource.TYPED, 5_000L), PersonalDict.info(prefs)["nagaa"])
        // remove ignores case and returns false once the word is gone.
        assertTrue(other.remove("Nagaa"))
        assertFalse(other.remove("nagaa"))
        assertEquals(listOf("baruu"), PersonalDict.all(prefs))
        assertEquals(setOf("baruu"), PersonalDict.info(prefs).keys)
    }

    @Test
    fun denylistTakesOnlyPackageNamesAndFollowsItsStoredKey() {
        val denylist = Denylist(emptySet())
        denylist.loadFrom(prefs)
        // Names without a dot, or with a part starting with a digit, are rejected. Accepted names
        // are trimmed before storing.
        assertFalse(denylist.add("example"))
        assertFalse(denylist.add("com.1x"))
        assertTrue(denylist.add(" com.example.chat "))
        assertEquals(listOf("com.example.chat"), Denylist.snapshot(prefs))
        // Writing the stored set directly changes what contains() reports, so lookups follow the
        // preferences rather than an earlier copy.
        prefs.edit().putStringSet(Denylist.PREF_KEY, setOf("org.bank.app")).commit()
        assertTrue(denylist.contains("org.bank.app"))
        assertFalse(denylist.contains("com.example.chat"))
        // With the key cleared, snapshot returns the sorted defaults.
        assertEquals(DEFAULT_DENYLIST.sorted(), Denylist.snapshot(prefs.also { it.edit().clear().commit() }))
    }

    @Test
    fun fieldKindSwitchesTurnOneKindOffAtATime() {
        val switches = FieldKindSwitches(prefs)
        switches.turnOff(FieldKind.TEXTAREA)
        assertFalse(switches.isEnabled(FieldKind.TEXTAREA))
        assertTrue(switches.isEnabled(FieldKind.INPUT_TEXT))
        switches.turnOn(FieldKind.TEXTAREA)
        // A new instance sees the switch back on, so the change was stored.
        assertTrue(FieldKindSwitches(prefs).isEnabled(FieldKind.TEXTAREA))
    }

    @Test
    fun wordListLeavesOutShortRepeatedAndPendingWords() {
        val text = "Ani a barataa barataa dha bar"
        val tokens = Tokenizer.tokenize(text)
        // "a" is too short and the second "barataa" repeats the first, so both are left out. "bar"
        // stays while not typing.
        assertEquals(listOf("Ani", "barataa", "dha", "bar"), WordList.of(tokens, "pkg", null).words)
        // While typing, the word that touches the caret is still pending.
        val typing = WordList.of(tokens, "pkg", text.length..text.length, text, typing = true)
        assertEquals(listOf("Ani", "barataa", "dha"), typing.words)
    }
}
