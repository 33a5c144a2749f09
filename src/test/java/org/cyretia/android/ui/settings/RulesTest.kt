/*
 * Checks the rules under the settings screens without composing any UI: what wordProblem says
 * about a candidate word, how DictFile writes and reads keys, which messages the import and export
 * helpers give, and how FeedbackForm decides it can send, survives saving and maps each send
 * outcome to a status. JUnit builds a new instance for each test, so each one gets its own
 * dictionary, seeded with one word and kept in the app's settings preferences under Robolectric.
 */
package org.cyretia.android.ui.settings

import android.net.Uri
import androidx.compose.runtime.saveable.SaverScope
import kotlinx.coroutines.runBlocking
import org.cyretia.android.R
import org.cyretia.android.feedback.FeedbackFacts
import org.cyretia.android.feedback.FeedbackOutcome
import org.cyretia.android.feedback.FeedbackReason
import org.cyretia.android.feedback.feedbackItem
import org.cyretia.android.policy.PersonalDict
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The rules the settings screens rest on: word checks, the dictionary file, the feedback form. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Seeded with one entry so the known-word and nothing-imported cases have a duplicate to hit;
     * the check on dict.all() below expects it stored lowercased as nagaa.
     */
    private val dict = PersonalDict(app.settingsPrefs()).apply { add("Nagaa") }

    @Test
    fun aWordIsCheckedBeforeItIsAdded() {
        // Surrounding spaces are tolerated but an inner one is refused, and the known-word match
        // ignores case, so " NAGAA " counts as known while a new word such as " Tolaa " gives
        // null.
        assertEquals(WordProblem.SPACES, wordProblem("nagaa fayyaa", dict))
        assertEquals(WordProblem.NOT_A_WORD, wordProblem("!!", dict))
        assertEquals(WordProblem.KNOWN, wordProblem(" NAGAA ", dict))
        assertNull(wordProblem(" Tolaa ", dict))
    }

    @Test
    fun dictionaryFileKeepsOneKeyPerLine() {
        assertEquals("", DictFile.encode(emptyList()))
        // Every key ends with a newline, the last one included.
        assertEquals("a\nb\n", DictFile.encode(listOf("a", "b")))
        // Decoding drops the leading byte-order mark, trims each line, lowercases it, skips blank
        // lines under both CRLF and LF endings and keeps one copy of a repeat, so five lines in
        // give two keys out.
        assertEquals(listOf("nagaa", "tolaa"), DictFile.decode("\uFEFF Nagaa\r\n\n  \nTOLAA\nnagaa"))
    }

    @Test
    fun aTransferThatAddsNothingOrFailsSaysSo() {
        val files = shadowOf(app.contentResolver)
        val known = Uri.parse("content://docs/known.txt")
        // The document holds only a word already present in another case, so the import adds
        // nothing.
        files.registerInputStream(known, "NAGAA\n".byteInputStream())
        assertEquals(app.getString(R.string.settings_import_nothing), importFrom(app, known, dict))
        // No stream is registered for this URI, so opening it fails; both directions report the
        // failure as a message rather than throwing, and the last check shows neither call changed
        // the dictionary.
        val gone = Uri.parse("content://docs/gone.txt")
        assertEquals(app.getString(R.string.settings_import_failed), importFrom(app, gone, dict))
        assertEquals(app.getString(R.string.settings_export_failed), exportTo(app, gone, dict))
        assertEquals(listOf("nagaa"), dict.all())
    }

    @Test
    fun feedbackFormSendsOnlyWhatItCanAndMapsEachOutcome() {
        // Sending needs both a reason and non-blank text, and a send already in progress blocks
        // another.
        val form = FeedbackForm(message = "  ")
        assertFalse(form.canSend)
        form.reason = FeedbackReason.BUG
        assertFalse(form.canSend)
        form.message = "It stopped"
        assertTrue(form.canSend)
        form.status = FeedbackStatus.SENDING
        assertFalse(form.canSend)
        // A send cut off by recreation comes back editable, with its fields.
        val saved = with(FeedbackForm.Saver) { SaverScope { true }.save(form) }!!
        val restored = FeedbackForm.Saver.restore(saved)!!
        assertEquals(FeedbackStatus.EDITING, restored.status)
        assertEquals(FeedbackReason.BUG to "It stopped", restored.reason to restored.message)

        // The send function passed below ignores the item and returns a fixed outcome, so the
        // item's contents do not decide which status is set.
        val item = feedbackItem(FeedbackReason.BUG, "It stopped", "", true, FeedbackFacts.current("on", "en", emptyList(), emptyList()))
        // The same form is reused, so each status read is whatever that pass's outcome set; a 400
        // rejection ends as FAILED rather than a status of its own.
        val shown = listOf(FeedbackOutcome.Queued, FeedbackOutcome.RateLimited, FeedbackOutcome.Rejected(400)).map { outcome ->
            runBlocking { sendFeedbackItem(form, { outcome }, item) }
            form.status
        }
        assertEquals(listOf(FeedbackStatus.QUEUED, FeedbackStatus.RATE_LIMITED, FeedbackStatus.FAILED), shown)
    }
}
