package org.cyretia.android

import android.Manifest
import androidx.work.WorkManager
import java.io.File
import org.cyretia.android.feedback.FeedbackWorker
import org.cyretia.android.health.HealthNotifier
import org.cyretia.android.notify.PauseNotice
import org.cyretia.android.policy.FieldKindSwitches
import org.cyretia.android.policy.PauseController
import org.cyretia.android.ui.settings.settingsPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun startCapturesCrashesShowsThePauseFlushesPendingFeedbackAndDropsTheOldSettings() {
        Thread { throw IllegalStateException() }.apply { start(); join() }
        assertEquals("java.lang.IllegalStateException", app.crashTrace.lines()[1])

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        PauseController(app.settingsPrefs()).pauseUntil(System.currentTimeMillis() + PauseController.ONE_HOUR_MS)
        assertNotNull(notice(PauseNotice.NOTIFICATION_ID))

        val work = WorkManager.getInstance(app)
        // Reminders the user turned off stay off through a start; the old design's keys turn them on.
        HealthNotifier.setRemindersWanted(app, false)
        app.onCreate()
        assertFalse(HealthNotifier.remindersWanted(app))
        File(app.filesDir, "feedback/outbox/0000000000001-0a1b2c3d.json").apply { parentFile!!.mkdirs() }.writeText("{}")
        app.settingsPrefs().edit().putString("theme.preference", "dark")
            .putStringSet(FieldKindSwitches.PREF_KEY, setOf("password")).commit()
        app.onCreate()
        until { FeedbackWorker.WORK_NAME in work.uniqueWorkNames }
        assertFalse(app.settingsPrefs().contains("theme.preference"))
        assertFalse(app.settingsPrefs().contains(FieldKindSwitches.PREF_KEY))
        assertTrue(HealthNotifier.remindersWanted(app))
    }
}
