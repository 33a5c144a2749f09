/*
 * Exercises the app's surfaces beyond its main screens: the quick-settings tile, the pause, limit
 * and update notices, the health reminders and worker, and the APK updater. Each test runs under
 * Robolectric against the shared stub check server. Before each test the device grants the
 * notification permission and accepts consent. The server's settings are also reset to a config
 * with checking enabled and no minimum version or daily limit, so a test that changes them does
 * not leak into the next. Notices are read back with notice and their actions fired through tap,
 * which idles the main looper so broadcasts finish before anything is asserted.
 */
package org.cyretia.android.notify

import android.Manifest
import android.accessibilityservice.AccessibilityServiceInfo
import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.app.Notification
import android.content.Intent
import android.content.pm.PackageInstaller
import android.provider.Settings
import android.service.quicksettings.Tile
import android.view.accessibility.AccessibilityManager
import androidx.work.WorkManager
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.cyretia.android.Host
import org.cyretia.android.R
import org.cyretia.android.a11y.ServiceEnabled
import org.cyretia.android.app
import org.cyretia.android.health.ExitReasons
import org.cyretia.android.health.HealthNotifier
import org.cyretia.android.health.HealthSnapshot
import org.cyretia.android.health.HealthState
import org.cyretia.android.health.HealthStore
import org.cyretia.android.health.HealthWorker
import org.cyretia.android.health.Heartbeat
import org.cyretia.android.health.RemoteControl
import org.cyretia.android.net.ApkInfo
import org.cyretia.android.net.RemoteConfig
import org.cyretia.android.notice
import org.cyretia.android.onboarding.ConsentStore
import org.cyretia.android.policy.PauseController
import org.cyretia.android.policy.UsageStore
import org.cyretia.android.tile.CheckingTile
import org.cyretia.android.ui.settings.formatPauseEnd
import org.cyretia.android.ui.settings.settingsPrefs
import org.cyretia.android.until
import org.cyretia.android.update.ApkUpdater
import org.cyretia.android.update.InstallStatusReceiver
import org.cyretia.android.update.UpdateError
import org.cyretia.android.update.UpdateState
import org.cyretia.stubs.server.CheckServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class SurfacesTest {
    private val server = Host.server
    /**
     * A getter, so each use reads app.settingsPrefs() afresh instead of holding one instance
     * across the test.
     */
    private val prefs get() = app.settingsPrefs()
    /**
     * Taken once per test instance, and JUnit 4 builds a new instance per test, so each test has
     * its own base for pause ends and exit timestamps.
     */
    private val now = System.currentTimeMillis()

    @Before
    fun device() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ConsentStore.of(app).accept()
        server.settings.minVersion = null
        server.settings.limitDay = null
        // Replacing the whole config also drops any latest_version or apk fields a previous test's
        // serve left behind.
        server.settings.config = buildJsonObject { put("checking_enabled", true) }
    }

    /**
     * Marks the service as enabled by writing only its flattened component into the secure
     * setting; the health check then finds it enabled, but not bound, until AccessibilityManager
     * also lists it.
     */
    private fun serviceOn() =
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, ServiceEnabled.component(app).flattenToString())

    /**
     * Null-safe throughout: a missing notice gives null, so an equality check against expected
     * text fails instead of throwing.
     */
    private fun text(n: Notification?) = n?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    /**
     * Fires the PendingIntent of the action at index action, then idles the main looper so the
     * receiver has run before the caller asserts.
     */
    private fun tap(n: Notification, action: Int) {
        n.actions[action].actionIntent.send()
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    @Test
    fun tileShowsCheckingPausedOrOffAndATapPausesOrResumes() {
        // Builds and creates the tile service directly; onStartListening is what makes it read the
        // current state into qsTile.
        val tile = Robolectric.buildService(CheckingTile::class.java).create().get()
        tile.onStartListening()
        assertEquals(app.getString(R.string.tile_off) to Tile.STATE_INACTIVE, tile.qsTile.subtitle to tile.qsTile.state)
        // While the service is off, a tap must not pause: untilMs stays 0.
        tile.onClick()
        assertEquals(0L, PauseController.state(prefs).untilMs)
        serviceOn()
        tile.onStartListening()
        assertEquals(app.getString(R.string.tile_checking) to Tile.STATE_ACTIVE, tile.qsTile.subtitle to tile.qsTile.state)
        // With the service on, one tap pauses and a second resumes checking.
        tile.onClick()
        assertEquals(app.getString(R.string.tile_paused) to Tile.STATE_INACTIVE, tile.qsTile.subtitle to tile.qsTile.state)
        tile.onClick()
        assertEquals(app.getString(R.string.tile_checking), tile.qsTile.subtitle)
        val until = now + PauseController.ONE_HOUR_MS
        // No onStartListening follows, so the test expects the tile to follow the pause change by
        // itself and show its end time.
        PauseController(prefs).pauseUntil(until)
        assertEquals(app.getString(R.string.tile_paused_until, formatPauseEnd(app, until)), tile.qsTile.subtitle)
    }

    @Test
    fun noticesFollowThePauseTheLimitAndTheUpdatesAndTheirActionsAreActedOn() {
        PauseController(prefs).pauseUntil(now + PauseController.ONE_HOUR_MS)
        // The pause notice's first action resumes, clearing untilMs to 0 and removing the notice.
        tap(notice(PauseNotice.NOTIFICATION_ID)!!, 0)
        assertEquals(0L, PauseController.state(prefs).untilMs)
        assertNull(notice(PauseNotice.NOTIFICATION_ID))

        // With the stub's daily limit at zero, recording the next check's usage raises the limit
        // notice, whose single action asks the user to sign in.
        server.settings.limitDay = 0
        UsageStore.record(prefs, runBlocking { app.checkRepository.check(listOf("akkam")) { null } })
        assertEquals(app.getString(R.string.limit_sign_in), notice(LimitNotice.NOTIFICATION_ID)!!.actions.single().title)
        // Signing out takes the limit notice away.
        runBlocking { app.authRepository.signOut() }
        assertNull(notice(LimitNotice.NOTIFICATION_ID))

        // A fetched config naming a newer latest_version makes the daily pass post the
        // update-available notice.
        server.settings.config = buildJsonObject { put("latest_version", "1.1.0") }
        runBlocking { RemoteControl.daily(app) }
        assertEquals(app.getString(R.string.update_available_notice_body), text(notice(UpdateAvailableNotice.NOTIFICATION_ID)))
        // A minimum version above the app's turns the next check into the required-update notice.
        server.settings.minVersion = "1.1.0"
        runBlocking { app.checkRepository.check(listOf("nagaa")) { null } }
        assertEquals(app.getString(R.string.home_update_body), text(notice(UpdateNotice.NOTIFICATION_ID)))
        // A config without latest_version, fetched again, leaves neither update notice posted.
        server.settings.config = buildJsonObject { put("checking_enabled", true) }
        runBlocking { RemoteControl.daily(app) }
        assertNull(notice(UpdateNotice.NOTIFICATION_ID))
        assertNull(notice(UpdateAvailableNotice.NOTIFICATION_ID))
    }

    @Test
    fun healthRemindersAlertOnceThenRepeatSilentlyADayApartAtMostThreeTimesPerIncident() {
        // A fresh heartbeat, so the notifier sees a service that had been alive.
        Heartbeat.of(app).pulse()
        var clock = 0L
        // The clock is injected so the cooldown can be stepped exactly.
        val notifier = HealthNotifier(app, nowMs = { clock })
        val down = HealthSnapshot(HealthState.ENABLED_NOT_BOUND, 1)
        val day = HealthNotifier.COOLDOWN_MS
        // Traced: at 0 the notice alerts (flag clear), at day-1 it is still cooling down (null),
        // at day and 2*day it repeats silently (FLAG_ONLY_ALERT_ONCE), and at 3*day it stops,
        // making three posts per incident.
        val posted = listOf(0L, day - 1, day, 2 * day, 3 * day).map { clock = it; notifier.post(down)?.flags }
        assertEquals(listOf(0, null, Notification.FLAG_ONLY_ALERT_ONCE, Notification.FLAG_ONLY_ALERT_ONCE, null),
            posted.map { it?.and(Notification.FLAG_ONLY_ALERT_ONCE) })
        assertNull(notifier.post(HealthSnapshot(HealthState.DISABLED, 1)))
        // A RUNNING snapshot ends the incident and cancels the notice, so the next failure alerts
        // with sound again.
        notifier.post(HealthSnapshot(HealthState.RUNNING, 1))
        assertNull(notice(HealthNotifier.NOTIFICATION_ID))
        assertEquals(0, notifier.post(down)!!.flags and Notification.FLAG_ONLY_ALERT_ONCE)
    }

    @Test
    fun healthWorkerFindsTheForceStoppedServiceRemindsToTurnItOnAndRunsTheDailyRemotePass() {
        Heartbeat.of(app).pulse()
        // A user-requested exit of the app's own process a minute ago, which the worker must
        // report as a force stop.
        shadowOf(app.getSystemService(ActivityManager::class.java)).addApplicationExitInfo(
            ApplicationExitInfoBuilder.newBuilder().setProcessName(app.packageName)
                .setReason(ApplicationExitInfo.REASON_USER_REQUESTED).setTimestamp(now - 60_000).build(),
        )
        // Counted beforehand, so the assertion below proves the worker's daily remote pass pinged
        // exactly once.
        val pings = server.pings.size
        HealthWorker.enqueue(app)
        // runDue is expected to run exactly the health work and nothing else.
        assertEquals(listOf(HealthWorker.WORK_NAME), WorkManager.getInstance(app).runDue())
        assertEquals(HealthSnapshot(HealthState.DISABLED, Heartbeat.of(app).last(), "force_stop"), HealthStore.of(app).last())
        val reminder = notice(HealthNotifier.NOTIFICATION_ID)!!
        assertEquals(app.getString(R.string.health_notice_disabled), text(reminder))
        assertEquals(app.getString(R.string.health_turn_on), reminder.actions[0].title)
        assertEquals(pings + 1, server.pings.size)
        // The daily pass records the day it fetched the config.
        assertTrue(prefs.contains(RemoteConfig.FETCHED_DAY_KEY))
        // The reminder's second action dismisses it.
        tap(reminder, 1)
        assertNull(notice(HealthNotifier.NOTIFICATION_ID))
        serviceOn()
        // Enabled in settings but not yet listed by AccessibilityManager reads as enabled but not
        // bound.
        assertEquals(HealthState.ENABLED_NOT_BOUND, HealthWorker.runCheck(app).state)
        shadowOf(app.getSystemService(AccessibilityManager::class.java)).setEnabledAccessibilityServiceList(
            listOf(AccessibilityServiceInfo().also { it.componentName = ServiceEnabled.component(app) }),
        )
        // Once the service is listed, the state is RUNNING with no reason, and the force-stop exit
        // counts as resolved.
        assertEquals(HealthSnapshot(HealthState.RUNNING, Heartbeat.of(app).last()), HealthWorker.runCheck(app))
        assertFalse(ExitReasons.unresolved(app))
    }

    @Test
    fun updaterDownloadsTheConfiguredApkWaitsForPermissionAndHandsItToTheInstaller() {
        val info = serve(apk("org.cyretia.android", 7))
        val updater = app.updater
        // start returns the download job; the install permission is not yet granted.
        val download = updater.start(info)!!
        until { download.isCompleted }
        // The download finished, but without the install permission the updater stops and waits.
        assertEquals(UpdateState.NeedsPermission, updater.state.value)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Granting the permission and returning resumes with the same ApkInfo and hands the file
        // to the installer.
        val install = updater.onReturn(info)!!
        until { install.isCompleted }
        // Robolectric commits the session at once and answers through the app's status intent
        // without EXTRA_STATUS, which the receiver reads as a failure; the system's answers follow.
        assertEquals(UpdateState.Failed(UpdateError.INSTALL), updater.state.value)
        // A pending-user-action status carries the system's confirm intent, which the updater
        // exposes through confirm for the UI to launch.
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        installStatus(PackageInstaller.STATUS_PENDING_USER_ACTION, confirm)
        assertEquals(confirm.action, updater.confirm.value?.action)
        // Success puts the updater back to Idle, clearing the earlier failure.
        installStatus(PackageInstaller.STATUS_SUCCESS)
        assertEquals(UpdateState.Idle, updater.state.value)
    }

    /**
     * Delivers an install status to InstallStatusReceiver in the shape PackageInstaller uses, then
     * idles so the updater's state is updated before asserting.
     */
    private fun installStatus(status: Int, confirm: Intent? = null) {
        app.sendBroadcast(
            Intent(app, InstallStatusReceiver::class.java).putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(Intent.EXTRA_INTENT, confirm),
        )
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    @Test
    fun updaterRejectsAnotherHashAnOlderOrForeignApkAndAFailedDownload() {
        // The permission is granted up front, so each failure below comes from the download or the
        // file check and not from waiting for permission.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val updater = app.updater
        fun attempt(info: ApkInfo): UpdateState {
            // reset before each run, so one attempt's Failed state cannot stand in for the next.
            updater.reset()
            val run = updater.start(info)!!
            until { run.isCompleted }
            return updater.state.value
        }
        val good = serve(apk("org.cyretia.android", 7))
        // The served file is good, but its hash no longer matches the configured one, so it counts
        // as damaged.
        assertEquals(UpdateState.Failed(UpdateError.DAMAGED), attempt(good.copy(sha256 = "0".repeat(64))))
        // A versionCode below the served 7 and another package name are both the wrong file.
        assertEquals(UpdateState.Failed(UpdateError.WRONG_FILE), attempt(serve(apk("org.cyretia.android", 6))))
        assertEquals(UpdateState.Failed(UpdateError.WRONG_FILE), attempt(serve(apk("org.example.other", 7))))
        // A URL the server has nothing at fails as a server error.
        assertEquals(UpdateState.Failed(UpdateError.SERVER), attempt(good.copy(url = server.baseUrl + "apk/none.apk")))
    }

    /** Serves [file] as the release the config names, and returns what the app makes of that config. */
    private fun serve(file: File): ApkInfo {
        // serve always sets these three fields together, so the hash and size in the config match
        // the file actually downloaded.
        server.settings.apk = file
        server.settings.config = buildJsonObject {
            put("latest_version", "1.0.6")
            put("apk_url", server.baseUrl + CheckServer.APK_PATH.drop(1))
            put("apk_sha256", ApkUpdater.sha256(file))
            put("apk_size", file.length())
        }
        // Clearing the fetched-day mark makes the daily pass fetch this new config even though it
        // may already have run today.
        prefs.edit().remove(RemoteConfig.FETCHED_DAY_KEY).commit()
        runBlocking { RemoteControl.daily(app) }
        // Asked as installed version 1.0.5 against the configured 1.0.6, the config must yield an
        // update to offer.
        return RemoteConfig.apk(prefs, "1.0.5")!!
    }

    /** An APK declaring [pkg] at [versionCode], built by aapt. */
    private fun apk(pkg: String, versionCode: Int): File {
        val dir = Files.createTempDirectory("apk").toFile()
        val manifest = File(dir, "AndroidManifest.xml").apply {
            writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$pkg" android:versionCode="$versionCode"><application/></manifest>""")
        }
        val out = File(dir, "app.apk")
        // Packages only the manifest, linked against the framework resources, into a minimal APK;
        // the aapt tool must be on the host's PATH.
        val aapt = ProcessBuilder("aapt", "package", "-M", manifest.path, "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", out.path)
            .inheritIO().start()
        // A non-zero exit fails the test at once instead of serving a missing file.
        check(aapt.waitFor() == 0) { "aapt failed" }
        return out
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun host() {
            Host.server
        }
    }
}
