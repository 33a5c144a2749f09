/*
 * Drives the settings screens end to end through the composed UI with Screen: each test starts
 * from launchMain, clicks and types by visible text, answers document, sign-in and browser
 * requests through Robolectric's shadows, then checks both what shows and what landed in the
 * settings preferences, the account repository or the local check server. The server is created
 * once for the class, before any app client exists, and Conscrypt is off because that server is
 * reached with the JDK's own TLS. Each test resets the served config first, so update cases don't
 * leak into others.
 */
package org.cyretia.android.ui.settings

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import com.google.android.libraries.identity.googleid.GoogleAccountProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.cyretia.android.CyreTiaApplication
import org.cyretia.android.R
import org.cyretia.android.onboarding.ConsentStore
import org.cyretia.android.policy.Denylist
import org.cyretia.android.policy.PersonalDict
import org.cyretia.android.policy.UsageStore
import org.cyretia.android.ui.checkServer
import org.cyretia.android.ui.launchMain
import org.cyretia.android.ui.signInErrorMessage
import org.cyretia.stubs.server.CheckServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowToast

/** The settings screens, each from the launcher start through its screen. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w400dp-h1200dp-mdpi")
class ScreensTest {
    companion object {
        @BeforeClass @JvmStatic
        fun startServer() {
            // Touching the lazy value is enough: its initializer trusts the server and sets the
            // base-URL property, which has to happen before the app builds its first client.
            checkServer
        }
    }

    @Before
    fun plainConfig() {
        // The server object outlives each test, so the config a fresh Settings starts with
        // replaces whatever an earlier test served.
        checkServer.settings.config = CheckServer.Settings().config
    }

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The preferences the screens write, read back directly by the assertions.
     */
    private val prefs = app.settingsPrefs()

    @Test
    fun dictionaryImportsSearchesAddsRemovesAndExports() {
        val s = launchMain()
        s.click(R.string.nav_dictionary)
        // Waiting for the empty-state import button confirms the dictionary starts empty and lets
        // the navigation come to rest.
        s.waitFor(R.string.set_dict_empty_import)
        val files = shadowOf(app.contentResolver)
        val picked = Uri.parse("content://com.android.externalstorage.documents/document/words.txt")
        // The file mixes a byte-order mark, a blank line and a case-only duplicate, so of four
        // lines only two distinct words are imported, matching the count of 2 awaited below.
        files.registerInputStream(picked, "\uFEFFNagaa\n\nbaruu\nNAGAA\n".byteInputStream())
        s.click(R.string.set_dict_empty_import)
        // The click only asks for a document; the test takes the started intent and feeds the
        // chosen URI back through receiveResult, as the picker would.
        val open = shadowOf(s.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.intent.action)
        shadowOf(s.activity).receiveResult(open.intent, Activity.RESULT_OK, Intent().setData(picked))
        s.waitFor(app.resources.getQuantityString(R.plurals.settings_import_done, 2, 2))
        assertTrue(s.has("nagaa") && s.has("baruu"))

        // The search ignores case and matches inside words, so BAR leaves only baruu and the
        // filtered count reads 1; clearing the text brings the full list back.
        s.type(s.str(R.string.set_dict_search), "BAR")
        assertTrue(s.has(app.resources.getQuantityString(R.plurals.set_dict_count_filtered, 1, 1)))
        assertFalse(s.has("nagaa"))
        s.type(s.str(R.string.set_dict_search), "")

        s.click(R.string.set_dict_fab)
        // Adding nagaa again must show the already-known error and add nothing, while Tolaa is
        // then accepted and listed lowercased.
        s.type(s.str(R.string.set_dict_field), "nagaa")
        s.click(R.string.settings_dict_add_button)
        assertTrue(s.has(R.string.set_dict_err_known))
        s.type(s.str(R.string.set_dict_field), "Tolaa")
        s.click(R.string.settings_dict_add_button)
        s.waitFor("tolaa")
        // The remove control is found by its per-word label, so only baruu's row matches; the
        // stored list is sorted before comparing because its order is not asserted.
        s.click(s.str(R.string.settings_dict_remove, "baruu"))
        assertTrue(s.has(R.string.settings_removed))
        assertEquals(listOf("nagaa", "tolaa"), PersonalDict.all(prefs).sorted())

        val saved = Uri.parse("content://com.android.externalstorage.documents/document/saved.txt")
        val written = ByteArrayOutputStream()
        // The output stream is registered before the export so the written bytes can be inspected,
        // and the create-document request must propose DictFile's default name.
        files.registerOutputStream(saved, written)
        s.click(R.string.set_dict_export)
        val create = shadowOf(s.activity).nextStartedActivityForResult
        assertEquals(DictFile.DEFAULT_NAME, create.intent.getStringExtra(Intent.EXTRA_TITLE))
        shadowOf(s.activity).receiveResult(create.intent, Activity.RESULT_OK, Intent().setData(saved))
        s.waitFor(app.resources.getQuantityString(R.plurals.settings_export_done, 2, 2))
        // Blank lines are dropped and the rest sorted, so only the set of exported keys is
        // compared.
        assertEquals(listOf("nagaa", "tolaa"), written.toString().lines().filter { it.isNotEmpty() }.sorted())
    }

    @Test
    fun settingsBlocksAnAppAndSwitchesTheAppLanguage() {
        val chat = "com.example.chat"
        // An installed package with a launcher activity is what the block picker lists, shown by
        // its label.
        shadowOf(app.packageManager).installPackage(
            PackageInfo().apply {
                packageName = chat
                applicationInfo = ApplicationInfo().apply { packageName = chat; nonLocalizedLabel = "Chat Nagaa" }
            },
        )
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = chat; name = "$chat.Main" } },
        )
        val s = launchMain()
        s.click(R.string.nav_settings)
        s.click(R.string.settings_blocked_title)
        s.click(R.string.set_blocked_add)
        s.waitFor("Chat Nagaa")
        s.click("Chat Nagaa")
        // The confirm label carries the number of apps picked, here one.
        s.click(app.resources.getQuantityString(R.plurals.set_pick_block, 1, 1))
        assertTrue(chat in Denylist.snapshot(prefs))
        // Removal and undo are each checked against the stored denylist, not only against what
        // shows.
        s.click(s.str(R.string.settings_blocked_remove, "Chat Nagaa"))
        assertFalse(chat in Denylist.snapshot(prefs))
        s.click(R.string.settings_undo)
        assertTrue(chat in Denylist.snapshot(prefs))

        s.click(R.string.kit_a11y_back)
        s.click(R.string.set_language_title)
        s.click(R.string.settings_language_om)
        // After the settle, the stored choice must be om and the activity's current resources must
        // already report the Oromo flag.
        s.click(R.string.set_ok)
        s.settle()
        assertEquals("om", prefs.getString(AppLanguage.PREF_KEY, null))
        assertTrue(s.activity.resources.getBoolean(R.bool.locale_is_oromo))
        s.waitFor(R.string.settings_language_om)
    }

    @Test
    fun accountSignsInSignsOutAndDeletes() {
        GoogleAccountProvider.account = "tola.gutu@example.com"
        val s = launchMain()
        s.click(R.string.nav_settings)
        // Screen.node picks the last node whose text matches, so the second tap on the same label
        // can reach a later control carrying it.
        s.click(R.string.sign_in_google)
        s.click(R.string.sign_in_google)
        s.waitFor("tola.gutu@example.com")
        // Checks made while signed in show on home's usage meter.
        prefs.edit().putInt(UsageStore.USED_KEY, 450).putInt(UsageStore.LIMIT_KEY, 500)
            .putLong(UsageStore.AT_KEY, System.currentTimeMillis()).commit()
        // The usage figures go straight into preferences with commit, so they are stored before
        // home reads them: 450 used of a 500 limit, stamped now, must show as the formatted usage
        // value.
        s.click(R.string.kit_a11y_back)
        s.click(R.string.kit_a11y_back)
        s.waitFor(s.str(R.string.usage_value, "450", "500"))
        assertTrue(s.has(R.string.usage_today))

        s.click(R.string.nav_settings)
        s.click("tola.gutu@example.com")
        s.click(R.string.sign_out)
        s.waitFor(R.string.account_state_anonymous)
        // Sign-out is checked in the application's repository as well as on screen.
        assertFalse((app as CyreTiaApplication).authRepository.isSignedIn())
        // Deleting needs a signed-in account, so the test signs in again before confirming the
        // deletion.
        s.click(R.string.sign_in_google)
        s.click(R.string.account_delete)
        s.click(R.string.account_delete_confirm)
        // The toast may come after the click returns, so the settle polls and stops as soon as one
        // is posted, within the default 400 ms.
        s.settle { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(s.str(R.string.account_deleted), ShadowToast.getTextOfLatestToast())
        s.waitFor(R.string.account_state_anonymous)
    }

    @Test
    fun accountSaysWhyASignInFailed() {
        // With no account available, the shown error wraps the not-offered reason in the general
        // failure text.
        GoogleAccountProvider.account = null
        val s = launchMain()
        s.click(R.string.nav_settings)
        s.click(R.string.sign_in_google)
        s.click(R.string.sign_in_google)
        s.waitFor(s.str(R.string.signin_failed, s.str(R.string.signin_err_not_offered)))
        // signInErrorMessage is also called directly: SESSION_ENDED gets its own message, while an
        // unrecognised code such as NEW falls back to the unknown reason inside the failure
        // wrapper.
        assertEquals(s.str(R.string.signin_session_ended), signInErrorMessage(app.resources, "SESSION_ENDED"))
        assertEquals(s.str(R.string.signin_failed, s.str(R.string.signin_err_unknown)), signInErrorMessage(app.resources, "NEW"))
    }

    @Test
    fun batteryHelpOpensThePhoneMakersScreen() {
        // The manufacturer value and an exported auto-start activity are set up together, and the
        // test expects exactly that component to be started.
        ShadowBuild.setManufacturer("Xiaomi")
        val miui = ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(miui)
        shadowOf(app.packageManager).addOrUpdateActivity(app.packageManager.getActivityInfo(miui, 0).apply { exported = true })
        val s = launchMain()
        s.click(R.string.nav_settings)
        s.click(R.string.oem_title)
        s.click(R.string.set_battery_open)
        assertEquals(miui, shadowOf(s.activity).nextStartedActivity.component)
    }

    @Test
    fun aboutOpensALicenceAndWithdrawsConsent() {
        val s = launchMain()
        s.click(R.string.nav_settings)
        s.click(R.string.set_about_title)
        s.click(R.string.set_licences_title)
        // The licence entry is found by the font's name, and tapping it starts a view of the
        // licence page.
        s.click("Figtree")
        assertEquals("https://openfontlicense.org", shadowOf(s.activity).nextStartedActivity.dataString)
        s.click(R.string.set_close)
        s.click(R.string.set_withdraw)
        s.click(R.string.set_withdraw_confirm)
        // Withdrawal is checked both in ConsentStore and by the withdraw entry no longer showing.
        assertFalse(ConsentStore.of(app).isAccepted())
        assertFalse(s.has(R.string.set_withdraw))
    }

    @Test
    fun theDevicesBackGoesBackAScreenAndLeavesFromTheFirst() {
        // Each back press goes through the activity's back dispatcher; the first two leave the
        // licences and about screens, each checked by waiting for its title to go, and only the
        // third, from the first screen, finishes the activity.
        val s = launchMain()
        s.click(R.string.nav_settings)
        s.click(R.string.set_about_title)
        s.waitFor(R.string.set_licences_title)
        @Suppress("DEPRECATION") s.activity.onBackPressed()
        s.settle(1_000) { !s.has(R.string.set_licences_title) }
        assertTrue(s.has(R.string.set_about_title))
        assertFalse(s.activity.isFinishing)
        @Suppress("DEPRECATION") s.activity.onBackPressed()
        s.settle(1_000) { !s.has(R.string.set_about_title) }
        assertFalse(s.activity.isFinishing)
        @Suppress("DEPRECATION") s.activity.onBackPressed()
        assertTrue(s.activity.isFinishing)
    }

    @Test
    fun feedbackSendsTheFormWithTheAppsLog() {
        val s = launchMain()
        s.click(R.string.nav_settings)
        s.click(R.string.set_report_title)
        s.click(R.string.feedback_reason_false_alarm)
        // Text made only of spaces counts as empty, so the hint asking for a message shows; real
        // text clears it.
        s.type(s.str(R.string.feedback_message_label), "   ")
        assertTrue(s.has(R.string.feedback_need))
        s.type(s.str(R.string.feedback_message_label), "Nagaa is flagged in my chats")
        // A 250-character contact is typed, but the sent item below holds only 200 characters.
        s.type(s.str(R.string.feedback_contact_label), "x".repeat(250))
        assertFalse(s.has(R.string.feedback_need))
        s.click(R.string.feedback_send)
        s.waitFor(R.string.feedback_sent_title)
        // The last feedback the server recorded is read as JSON: the reason in its lowercase wire
        // form, the message unchanged, and a trace with an entry naming the main route.
        val sent = checkServer.feedback.last()
        assertEquals("false_alarm", sent["reason"]!!.jsonPrimitive.content)
        assertEquals("Nagaa is flagged in my chats", sent["message"]!!.jsonPrimitive.content)
        assertEquals(200, sent["contact"]!!.jsonPrimitive.content.length)
        assertTrue(sent["trace"]!!.jsonArray.any { "route=MAIN" in it.jsonPrimitive.content })
    }

    @Test
    fun requiredUpdateReplacesTheAppAndOpensTheReleasePage() {
        // A minimum version above the installed one puts the required-update screen in place of
        // home, which is expected to show the installed version as 1.0.5.
        checkServer.settings.config = buildJsonObject {
            put("min_version", "2.0.0")
            put("latest_version", "2.0.0")
            put("update_url", "https://cyretia.example/release")
        }
        val s = launchMain()
        s.waitFor(R.string.update_required_title)
        assertFalse(s.has(R.string.home_on_title))
        assertTrue(s.has(s.str(R.string.update_required_have, "1.0.5")))
        s.click(R.string.update_now)
        assertEquals("https://cyretia.example/release", shadowOf(s.activity).nextStartedActivity.dataString)
    }

    @Test
    fun updateSheetOffersANewerReleaseOncePerVersion() {
        // A newer latest version with no minimum offers only the sheet, which can be dismissed.
        checkServer.settings.config = buildJsonObject { put("latest_version", "1.1.0") }
        val s = launchMain()
        s.waitFor(R.string.update_sheet_title)
        assertTrue(s.has(s.str(R.string.update_sheet_body, "1.1.0")))
        s.click(R.string.update_later)
        assertFalse(s.has(R.string.update_sheet_title))
        // A second launch must not offer the sheet again for 1.1.0 once it was dismissed, while
        // home still notes that the update is available.
        val again = launchMain()
        again.settle(1_000)
        assertFalse(again.has(R.string.update_sheet_title))
        assertTrue(again.has(again.str(R.string.home_update_available, "1.1.0")))
    }

    @Test
    fun updateNowDownloadsTheOfferedApkAndRefusesOneThatIsNoApp() {
        // The served hash matches the file, so the hash check passes and the refusal has to come
        // from the content not being an app package.
        val apk = File.createTempFile("offered", ".apk").apply { writeText("not an app") }
        checkServer.settings.apk = apk
        checkServer.settings.config = buildJsonObject {
            put("latest_version", "1.1.0")
            put("apk_url", checkServer.baseUrl.trimEnd('/') + CheckServer.APK_PATH)
            // The digest is written as lowercase hex, two digits per byte.
            put("apk_sha256", MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { "%02x".format(it) })
        }
        val s = launchMain()
        s.waitFor(R.string.update_now)
        s.click(R.string.update_now)
        s.waitFor(R.string.update_err_damaged)
        assertTrue(s.has(R.string.update_retry))
    }
}
