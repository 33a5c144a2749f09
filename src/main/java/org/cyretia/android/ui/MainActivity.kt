/*
 * The launcher activity. A launch from the launcher first asks OnboardingNavigator whether
 * onboarding must come first; otherwise the activity composes the app behind the update gate:
 * OromoApp's home, dictionary, settings and settings-detail screens, fed from state this activity
 * holds. While started it mirrors the auth flow into that state and opens the updater's install
 * confirmations; on each resume it re-reads consent and health; on open it fetches the remote
 * config. A route carried by the starting intent, in onCreate or onNewIntent, opens that screen.
 *
 * Turns a sign-in failure reason key or an account-deletion outcome into a localized message from
 * the given resources. Cancellation, an unreachable network and an ended session each get a
 * message of their own. Every other key is placed inside the generic sign-in failure string as a
 * reason phrase, and unrecognized keys get the unknown-reason phrase.
 */
package org.cyretia.android.ui

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInstaller
import android.content.res.Resources
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.cyretia.android.BuildConfig
import org.cyretia.android.CyreTiaApplication
import org.cyretia.android.R
import org.cyretia.android.auth.AuthRepository
import org.cyretia.android.auth.AuthState
import org.cyretia.android.auth.DeleteOutcome
import org.cyretia.android.feedback.FeedbackFacts
import org.cyretia.android.feedback.serviceWord
import org.cyretia.android.health.ExitReasons
import org.cyretia.android.health.HealthChecker
import org.cyretia.android.health.HealthNotifier
import org.cyretia.android.health.HealthSnapshot
import org.cyretia.android.health.HealthState
import org.cyretia.android.health.Maker
import org.cyretia.android.health.OemResolver
import org.cyretia.android.health.OemTarget
import org.cyretia.android.log.AppLog
import org.cyretia.android.net.ConfigApi
import org.cyretia.android.net.RemoteConfig
import org.cyretia.android.onboarding.ConsentState
import org.cyretia.android.onboarding.ConsentStore
import org.cyretia.android.onboarding.DemoActivity
import org.cyretia.android.onboarding.InstallPath
import org.cyretia.android.onboarding.OnboardingActivity
import org.cyretia.android.onboarding.OnboardingNavigator
import org.cyretia.android.onboarding.OnboardingRoute
import org.cyretia.android.policy.Denylist
import org.cyretia.android.policy.PauseController
import org.cyretia.android.policy.UsageStore
import org.cyretia.android.ui.app.AppRoute
import org.cyretia.android.ui.app.OromoApp
import org.cyretia.android.ui.app.SettingsDetail
import org.cyretia.android.ui.settings.AboutScreen
import org.cyretia.android.ui.settings.AccountScreen
import org.cyretia.android.ui.settings.AppLanguage
import org.cyretia.android.ui.settings.BatteryScreen
import org.cyretia.android.ui.settings.BlockedAppsScreen
import org.cyretia.android.ui.settings.DictionaryTab
import org.cyretia.android.ui.settings.FeedbackScreen
import org.cyretia.android.ui.settings.SettingsScreen
import org.cyretia.android.ui.settings.settingsPrefs
import org.cyretia.android.update.ApkUpdater
import org.cyretia.android.update.UpdateRoute

private const val KEY_SHEET = "updateSheetFor"               // which update sheet is open

/** Why a sign-in failed → the localized line that names the actual reason. */
fun signInErrorMessage(res: Resources, reasonKey: String): String = when (reasonKey) {
    "CANCELLED" -> res.getString(R.string.signin_err_cancelled)
    "NETWORK_UNREACHABLE" -> res.getString(R.string.signin_err_network)
    "SESSION_ENDED" -> res.getString(R.string.signin_session_ended)
    else -> res.getString(
        R.string.signin_failed,
        when (reasonKey) {
            "NOT_OFFERED" -> res.getString(R.string.signin_err_not_offered)
            "STORAGE_FAILED" -> res.getString(R.string.signin_err_storage)
            "NO_CREDENTIAL" -> res.getString(R.string.signin_err_no_credential)
            "SERVER_ERROR" -> res.getString(R.string.signin_err_server)
            "OAUTH_REJECTED" -> res.getString(R.string.signin_err_oauth_rejected)
            else -> res.getString(R.string.signin_err_unknown)
        },
    )
}

/** An account deletion outcome → its localized message. */
fun deleteOutcomeMessage(res: Resources, outcome: DeleteOutcome): String = when (outcome) {
    // Deleted and SessionEnded are matched as single values, while Failed is matched by type, so
    // any details it carries never reach the message.
    DeleteOutcome.Deleted -> res.getString(R.string.account_deleted)
    DeleteOutcome.SessionEnded -> res.getString(R.string.account_delete_session_ended)
    is DeleteOutcome.Failed -> res.getString(R.string.account_delete_failed)
}

/**
 * The main app: home, dictionary and settings behind the update gate, reached from the launcher,
 * from onboarding and from the app's notices and tile through [AppIntents][org.cyretia.android.ui.app.AppIntents].
 */
class MainActivity : AppCompatActivity() {

    private val app: CyreTiaApplication get() = application as CyreTiaApplication

    internal val auth: AuthRepository get() = app.authRepository
    internal val updater: ApkUpdater get() = app.updater

    /** The settings file every screen reads. */
    private val prefs: SharedPreferences by lazy { settingsPrefs() }

    /** Follows the stored blocked apps, so the blocked-apps screen's edits persist. */
    private val denylist: Denylist by lazy { Denylist().apply { loadFrom(prefs) } }

    /** The latest auth state, for home, settings and the account screen. */
    internal val account: MutableState<AuthState> = mutableStateOf(AuthState.Anonymous)

    /** The version whose update sheet is open, or null; kept across recreation under [KEY_SHEET]. */
    internal val sheetFor: MutableState<String?> = mutableStateOf(null)

    // Read on each resume (see readOnResumeState).
    private val consent = mutableStateOf(ConsentState.OK)
    private val health = mutableStateOf(HealthSnapshot(HealthState.RUNNING, 0L))
    private val forceStopped = mutableStateOf(false)

    /** A route asked for by the starting intent, until OromoApp has opened it. */
    private val route = mutableStateOf<AppRoute?>(null)

    /** Bumped to scroll home back to the status, as a health notice asks. */
    private val showStatus = mutableIntStateOf(0)

    /** True while an account action runs. */
    private val busy = mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        // The manifest starts on the splash theme; the app's own theme takes over here.
        setTheme(R.style.Theme_CyreTia)
        super.onCreate(savedInstanceState)
        // A launch from the launcher goes to onboarding first when OnboardingNavigator says so.
        // Onboarding comes back here through an intent without the launcher's action, so leaving
        // onboarding early lands on home instead of going round again.
        if (savedInstanceState == null && intent?.action == Intent.ACTION_MAIN) {
            val next = OnboardingNavigator.of(this).route()
            if (next != OnboardingRoute.MAIN) {
                startActivity(OnboardingNavigator.intentFor(this, next))
                finish()
                return
            }
        }
        enableEdgeToEdge()
        AppLanguage.syncSaved(this)
        consent.value = ConsentStore.of(this).snapshot().state
        sheetFor.value = savedInstanceState?.getString(KEY_SHEET)
        if (savedInstanceState == null) handle(intent)
        // Old downloads go, except the file of the release still on offer.
        updater.cleanUp(RemoteConfig.apk(prefs, BuildConfig.VERSION_NAME))

        setContent {
            CyreTiaTheme { UpdateGateContent(this, prefs).Content() }
        }

        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Suspends while collecting auth changes until the flow ends or is cancelled.
                // Mirrors each emitted AuthState into account, so the latest emission always wins.
                launch {
                    auth.observe().collect { value -> account.value = value }
                }
                // Suspends while opening the updater's install confirmations until cancelled.
                launch {
                    updater.confirm.collect { value ->
                        // Null emissions are skipped without notifying the updater.
                        val i = value ?: return@collect
                        // The updater is told the prompt was shown before the launch is attempted.
                        updater.confirmShown()
                        runCatching { startActivity(i) }.onFailure {
                            // A launch failure is reported as STATUS_FAILURE with no message.
                            updater.onInstallStatus(PackageInstaller.STATUS_FAILURE, null)
                        }
                    }
                }
            }
        }

        // The config is fetched on open, at most once per RemoteConfig.OPEN_FETCH_MS and only
        // with consent, as the daily pass does.
        val now = System.currentTimeMillis()
        if (ConsentStore.of(this).isAccepted() && RemoteConfig.dueOnOpen(prefs, now)) {
            RemoteConfig.markOpenFetch(prefs, now)
            lifecycleScope.launch {
                runCatching { fetchConfigOnOpen(app.configApi, prefs, now) }
                    .onFailure { AppLog.w("OromoRemote", "remote open config failed", it) }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handle(intent)
    }

    /** Opens the route [intent] carries, and the status when a health notice sent it. */
    private fun handle(intent: Intent?) {
        AppRoute.of(intent)?.let { route.value = it }
        if (intent?.getBooleanExtra(HealthNotifier.EXTRA_OPEN_HEALTH, false) == true) showStatus.intValue++
    }

    override fun onResume() {
        super.onResume()
        lifecycleScope.launch {
            // The health check queries the system, so it runs off the main thread.
            val (c, h, stopped) = withContext(Dispatchers.IO) { readOnResumeState(applicationContext, this@MainActivity) }
            consent.value = c
            health.value = h
            forceStopped.value = stopped
        }
        // Back from the install permission screen: a held update goes on.
        updater.onReturn(RemoteConfig.apk(prefs, BuildConfig.VERSION_NAME))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(KEY_SHEET, sheetFor.value)
    }

    /**
     * Whether a force stop still explains the service being off: the flag the health store keeps
     * for an unresolved force stop, cleared once the service runs again.
     */
    internal fun forceStopStillExplains(app: Context, snapshot: HealthSnapshot): Boolean {
        if (snapshot.isHealthy) {
            ExitReasons.resolve(app)
            return false
        }
        return ExitReasons.unresolved(app)
    }

    internal fun closeSheet() {
        sheetFor.value = null
    }

    /** Opens the update sheet for the newer release on offer, if any. */
    private fun showUpdateSheet() {
        RemoteConfig.newerLatest(prefs, BuildConfig.VERSION_NAME)?.let { version ->
            updater.reset()
            sheetFor.value = version
        }
    }

    /** Updates the way this install allows: in-app for an offered APK, else the release page or store. */
    internal fun updateNow() {
        val apk = RemoteConfig.apk(prefs, BuildConfig.VERSION_NAME)
        val page = RemoteConfig.view(prefs, BuildConfig.VERSION_NAME, System.currentTimeMillis()).url
        when (val to = UpdateRoute.of(InstallPath.detect(this), apk, page)) {
            is UpdateRoute.Apk -> updater.start(to.apk)
            is UpdateRoute.Open -> runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(to.url))) }
        }
    }

    /** The system screen that lets this app install updates; onResume picks the update up again. */
    internal fun openInstallPermission() {
        runCatching {
            startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")))
        }
    }

    /** Signs in; a failure shows through the auth state on the account screen. */
    internal fun signIn() {
        lifecycleScope.launch {
            busy.value = true
            try {
                auth.signIn(this@MainActivity)
            } finally {
                busy.value = false
            }
        }
    }

    internal fun signOut() {
        lifecycleScope.launch { auth.signOut() }
    }

    /** Deletes the account and says how that went. */
    internal fun deleteAccount() {
        lifecycleScope.launch {
            busy.value = true
            val outcome = try {
                auth.deleteAccount()
            } finally {
                busy.value = false
            }
            Toast.makeText(this@MainActivity, deleteOutcomeMessage(resources, outcome), Toast.LENGTH_LONG).show()
        }
    }

    /** Takes the consent back: checking stops until the user agrees again. */
    internal fun withdrawConsent() {
        val store = ConsentStore.of(this)
        store.reset()
        consent.value = store.snapshot().state
    }

    /** Opens the battery settings screen of [maker]'s phones, or the app details as a fallback. */
    internal fun openBatteryScreen(maker: Maker) {
        lifecycleScope.launch {
            OemResolver.open(this@MainActivity, resolveOemTarget(this@MainActivity, maker))
        }
    }

    /** The navigation host with every screen, fed from this activity's state. */
    @Composable
    internal fun MainContent(prefs: SharedPreferences) {
        OromoApp(
            route = route.value,
            onRouteHandled = { route.value = null },
            home = { onNavigate, onNavigateDetail ->
                HomeScreen(
                    prefs,
                    consent.value,
                    health.value,
                    account.value,
                    onReviewDisclosure = {
                        startActivity(OnboardingNavigator.intentFor(this, OnboardingRoute.DISCLOSURE))
                    },
                    onOpenAccessibilitySettings = { OnboardingActivity.openAccessibilitySettings(this) },
                    onOpenWords = { onNavigate(AppRoute.DICTIONARY) },
                    onOpenSettings = { onNavigate(AppRoute.SETTINGS) },
                    onOpen = onNavigateDetail,
                    onWatchDemo = { startActivity(DemoActivity.intent(this)) },
                    onUpdate = ::showUpdateSheet,
                    forceStopped = forceStopped.value,
                    showStatus = showStatus.intValue,
                    onStatusShown = { showStatus.intValue = 0 },
                )
            },
            // The caller's back lambda is passed through unchanged, so DictionaryTab closes itself
            // through it.
            dictionary = { back -> DictionaryTab(prefs, back = back) },
            // The open and back callbacks pass straight through, so navigation stays with the caller.
            // Each composition reads the current account and the detected device maker.
            settings = { open, back ->
                SettingsScreen(
                    prefs = prefs,
                    onBack = back,
                    account = account.value,
                    onOpen = open,
                    showBattery = OnboardingActivity.deviceMaker(this) != Maker.ANY,
                )
            },
            settingsDetail = { detail, back ->
                when (detail) {
                    SettingsDetail.BLOCKED -> BlockedAppsScreen(denylist, prefs, onBack = back)
                    SettingsDetail.ACCOUNT -> AccountScreen(
                        account.value,
                        busy.value,
                        expiresSoon = auth.expiresSoon(),
                        onSignIn = ::signIn,
                        onSignOut = ::signOut,
                        onDelete = ::deleteAccount,
                        onBack = back,
                        usage = UsageStore.today(prefs),
                    )
                    SettingsDetail.BATTERY -> BatteryScreen(
                        onBack = back,
                        onOpen = ::openBatteryScreen,
                        deviceMaker = OnboardingActivity.deviceMaker(this),
                    )
                    SettingsDetail.ABOUT -> AboutScreen(
                        consented = consent.value == ConsentState.OK,
                        onWithdraw = ::withdrawConsent,
                        onBack = back,
                    )
                    SettingsDetail.FEEDBACK -> {
                        // Gathered once per visit: the service word, the app's language, the log
                        // and the last crash.
                        val facts = remember {
                            FeedbackFacts.current(
                                serviceWord(health.value.state, PauseController.state(prefs), System.currentTimeMillis()),
                                resources.configuration.locales[0].toLanguageTag(),
                                AppLog.snapshot().lines(),
                                app.crashTrace.lines(),
                            )
                        }
                        // FeedbackOutbox.submit suspends until the outbox answers and returns
                        // that FeedbackOutcome unchanged.
                        FeedbackScreen(facts = facts, onSend = app.feedbackOutbox::submit, onBack = back)
                    }
                }
            },
        )
    }
}

/**
 * The state read on every resume: the health snapshot, whether the force-stop advice still
 * applies, and the current consent state.
 *
 * It runs a health check and hands that snapshot to the activity's force-stop test. It also reads
 * the stored consent state and returns consent, snapshot and flag as a Triple in that order.
 */
suspend fun readOnResumeState(
    app: Context,
    activity: MainActivity,
): Triple<ConsentState, HealthSnapshot, Boolean> {
    val snapshot = HealthChecker(app).check()
    // It reuses the same snapshot, so the force-stop flag agrees with the health data returned.
    val stopped = activity.forceStopStillExplains(app, snapshot)
    return Triple(
        ConsentStore.of(app).snapshot().state,
        snapshot,
        stopped,
    )
}

/**
 * Fetches the remote config when the app opens, off the main thread,
 * and logs the resulting status.
 */
private suspend fun fetchConfigOnOpen(api: ConfigApi, prefs: SharedPreferences, now: Long) {
    // The log line follows only a completed refresh, because an exception from refreshConfigStatus
    // propagates and skips it.
    val status = withContext(Dispatchers.IO) { refreshConfigStatus(api, prefs, now) }
    AppLog.i("OromoRemote", "remote open config=$status")
}

/** Refreshes the remote config and returns its status for the log. */
internal suspend fun refreshConfigStatus(api: ConfigApi, prefs: SharedPreferences, now: Long): String =
    RemoteConfig.refresh(api, prefs, BuildConfig.VERSION_NAME, now)

/** Resolves the battery settings target for the given device maker. */
suspend fun resolveOemTarget(activity: MainActivity, maker: Maker): OemTarget =
    OemResolver(activity).targetFor(maker)
