package org.cyretia.android.a11y

import android.graphics.Rect
import android.text.InputType
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import org.cyretia.android.a11y.SnapshotPlanner.Plan
import org.cyretia.android.onboarding.ConsentStore
import org.cyretia.android.overlay.FailureKind
import org.cyretia.android.policy.ConsentGuard
import org.cyretia.android.policy.Denylist
import org.cyretia.android.policy.FieldKind
import org.cyretia.android.policy.Lang
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class A11yRulesTest {

    @Test
    fun nothingIsReadWithoutConsentNorFromThisSystemOrBlockedAppsNorFromPrivateFields() {
        val consent = ConsentStore.of(RuntimeEnvironment.getApplication())
        val gate = EventGate("org.cyretia.android", Denylist(setOf("org.bank.app")), ConsentGuard(consent))
        fun field(type: Int = InputType.TYPE_CLASS_TEXT, password: Boolean = false) =
            AccessibilityNodeInfo.obtain().apply { inputType = type; isPassword = password }
        assertEquals(EventGate.NO_CONSENT, gate.skipReason("com.example.chat", field()))
        consent.accept()
        assertNull(gate.skipReason("com.example.chat", field(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE)))
        assertEquals("own-package", gate.skipReason("org.cyretia.android", field()))
        assertEquals("system", gate.skipReason("com.android.systemui", field()))
        assertEquals("denylist", gate.skipReason("org.bank.app", field(password = true)))
        assertEquals("password", gate.skipReason("com.example.chat", field(password = true)))
        assertEquals("input-type", gate.skipReason("com.example.chat", field(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)))
        assertEquals("input-type", gate.skipReason("com.example.chat", field(InputType.TYPE_CLASS_NUMBER)))

        // A hint reads as an empty field; Telegram reports its hint as the text.
        assertTrue(EventGate.looksLikeHint("Ergaa", "Ergaa", false, 0, 0, "com.example.chat"))
        assertTrue(EventGate.looksLikeHint("Message", null, false, -1, -1, "org.telegram.messenger"))
        assertFalse(EventGate.looksLikeHint("Message", null, false, 7, 7, "org.telegram.messenger"))

        // Content changes count as typing only when they can change text in the field's window.
        fun change(types: Int, window: Int) = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED)
            .also { it.contentChangeTypes = types; shadowOf(it).setWindowId(window) }
        assertTrue(OromoAccessibilityService.isRelevantContentChange(change(AccessibilityEvent.CONTENT_CHANGE_TYPE_TEXT, 5), 5))
        assertFalse(OromoAccessibilityService.isRelevantContentChange(change(AccessibilityEvent.CONTENT_CHANGE_TYPE_TEXT, 7), 5))
        assertFalse(OromoAccessibilityService.isRelevantContentChange(change(AccessibilityEvent.CONTENT_CHANGE_TYPE_STATE_DESCRIPTION, 5), 5))
    }

    @Test
    fun aFieldIsSkippedLeftIdleOrCheckedWithoutTheWordBeingTypedOrSuppressedWords() {
        val s = FieldSnapshot("Akkam jirta nagga bar", 21, 21, "com.example.chat", "android.widget.EditText", false, false, Rect())
        val on = { _: FieldKind -> true }
        val none = { _: String -> false }
        assertEquals(Plan.Skip("paused"), SnapshotPlanner.plan(s, none, on, paused = true, blocked = true, typing = false))
        assertEquals(Plan.Skip("blocked"), SnapshotPlanner.plan(s, none, on, paused = false, blocked = true, typing = false))
        assertEquals(Plan.Skip("field-type-off"), SnapshotPlanner.plan(s, none, { it != FieldKind.INPUT_TEXT }, false, false, false))
        assertEquals(Plan.Idle("no-words"), SnapshotPlanner.plan(s, { true }, on, false, false, false))
        // While typing, the word at the caret waits.
        val check = SnapshotPlanner.plan(s, { it == "nagga" }, on, paused = false, blocked = false, typing = true) as Plan.Check
        assertEquals(listOf("Akkam", "jirta"), check.list.words)
        assertEquals(setOf("Akkam", "jirta"), check.contexts.keys)
        assertFalse("nagga" in check.contexts.getValue("jirta").right)
    }

    @Test
    fun geezWordsTakeTheWholeSyllabaryAndReadAsAmharic() {
        assertEquals(listOf("ሰላም", "ፖሊስ", "ፓፓ"), Tokenizer.tokenizeGeez("ሰላም ፖሊስ፡ፓፓ።").map { it.word })
        assertEquals(Lang.AMHARIC, Lang.fromWord("ፓፓ"))
    }

    @Test
    fun failedChecksBackOffFromFiveSecondsToAMinuteFiveTimesPerFieldAndWaitOutTheScreen() {
        val scheduled = mutableListOf<Long>()
        val retries = RetryPolicy({ scheduled += it }, {})
        repeat(6) { retries.onResult("field", FailureKind.SERVER) }
        assertEquals(listOf(5_000L, 10_000L, 20_000L, 40_000L, 60_000L), scheduled)
        // Another field starts again; a screen turned off and on again waits the same delay anew.
        retries.onResult("other", FailureKind.NO_INTERNET)
        retries.onScreen(false)
        retries.onScreen(true)
        assertEquals(listOf(5_000L, 5_000L), scheduled.takeLast(2))
        assertTrue(retries.onBackOnline())
        retries.onResult("other", FailureKind.OTHER)
        assertNull(retries.pendingMs)
        assertFalse(retries.onBackOnline())

        // What a failure is: offline first, then an unreachable or failing server, else other.
        assertNull(FailureKind.of(null, online = false))
        assertEquals(FailureKind.NO_INTERNET, FailureKind.of("http 503", online = false))
        assertEquals(FailureKind.SERVER, FailureKind.of("http 503", online = true))
        assertEquals(FailureKind.SERVER, FailureKind.of("SocketTimeoutException", online = true))
        assertEquals(FailureKind.OTHER, FailureKind.of("http 404", online = true))
    }
}
