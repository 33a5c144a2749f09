/*
 * Builds the app's clients and repositories as lazy properties, so each one is created on first
 * use and then reused for the life of the process. One shared remote Retrofit graph backs the
 * config, ping and feedback APIs. Auth and check traffic each get their own client from
 * RetrofitFactory, and all three use the same base URL, device-id provider and version values.
 * The lazy blocks reach into each other: checkRepository pulls in jwtStore and, through lambdas,
 * authRepository. authRepository's identity-change hook clears the same rateStatus instance that
 * checkRepository holds. onCreate installs crash capture, starts the status surfaces, queues a
 * flush of pending feedback and removes old settings.
 */
package org.cyretia.android

import android.app.Application
import android.content.Context
import android.os.Build
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import org.cyretia.android.auth.AuthRepository
import org.cyretia.android.auth.CredentialManagerAuth
import org.cyretia.android.auth.JwtStore
import org.cyretia.android.auth.SessionEndedNotifier
import org.cyretia.android.feedback.CrashTrace
import org.cyretia.android.feedback.FeedbackOutbox
import org.cyretia.android.feedback.FeedbackWorker
import org.cyretia.android.health.HealthNotifier
import org.cyretia.android.health.PingCounters
import org.cyretia.android.health.RemoteControl
import org.cyretia.android.net.CheckRepository
import org.cyretia.android.net.ConfigApi
import org.cyretia.android.net.DeviceId
import org.cyretia.android.net.FeedbackApi
import org.cyretia.android.net.PingApi
import org.cyretia.android.net.RateStatus
import org.cyretia.android.net.RemoteConfig
import org.cyretia.android.net.RetrofitFactory
import org.cyretia.android.net.WordCache
import org.cyretia.android.notify.StatusSurfaces
import org.cyretia.android.policy.UsageStore
import org.cyretia.android.ui.settings.settingsPrefs
import org.cyretia.android.update.ApkUpdater
import org.cyretia.android.update.SessionInstaller
import org.cyretia.android.update.readArchive
import retrofit2.Retrofit

// Theme preference key from an earlier design; removed on startup.
private const val OLD_THEME_KEY = "theme.preference"

// The service's base URL, used unless the system property below names another one.
private const val DEFAULT_BASE_URL = "https://api.example/"

// System property that points every client at another server, such as a local one for runs and
// tests.
const val BASE_URL_PROPERTY = "cyretia.baseUrl"

/**
 * Composition root: builds the app's network clients and repositories
 * lazily, once per process.
 */
class CyreTiaApplication : Application() {

    // Initialised on first access, which is onCreate below.
    private val statusSurfaces by lazy {
        // The sign-in check is a lambda, so authRepository is only built when that lambda first
        // runs, not when statusSurfaces is created.
        StatusSurfaces(this) { authRepository.isSignedIn() }
    }

    val jwtStore: JwtStore by lazy { JwtStore(this) }

    // The same instance is wired into CheckRepository and into
    // AuthRepository's signedOut cleanup below.
    private val rateStatus: RateStatus by lazy {
        // settingsPrefs is wrapped in a lambda, so the preferences are looked up when RateStatus
        // invokes it rather than captured here.
        RemoteConfig.rateStatus({ settingsPrefs() })
    }

    // Device id provider, usable only after consent.
    private val deviceIdProvider: () -> String? by lazy { DeviceId.afterConsent(this) }

    /**
     * The one base URL of all three clients: [BASE_URL_PROPERTY] when it is set, else
     * [DEFAULT_BASE_URL]. Read once, when the first client is built.
     */
    private val baseUrl: String by lazy { System.getProperty(BASE_URL_PROPERTY) ?: DEFAULT_BASE_URL }

    // One Retrofit graph shared by ConfigApi, PingApi and FeedbackApi.
    private val remoteRetrofit: Retrofit by lazy {
        // The base URL, version name and SDK level here are the same values given to authApi and
        // checkApi below.
        RemoteControl.retrofit(
            baseUrl = baseUrl,
            versionName = BuildConfig.VERSION_NAME,
            sdkInt = Build.VERSION.SDK_INT,
            deviceId = deviceIdProvider,
        )
    }

    /**
     * The first access to configApi or pingApi builds remoteRetrofit, and with it the device-id
     * provider.
     */
    val configApi: ConfigApi by lazy { remoteRetrofit.create(ConfigApi::class.java) }

    val pingApi: PingApi by lazy { remoteRetrofit.create(PingApi::class.java) }

    // Long-lived scope for background work started from the lazy wiring
    // below and from onCreate.
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Crash-trace store; its handler is installed in [onCreate].
     */
    val crashTrace by lazy { CrashTrace(File(filesDir, "feedback/last_crash.txt")) }

    /**
     * Feedback sender: [FeedbackApi] on the shared remote graph, an outbox
     * under `filesDir/feedback/outbox`, [crashTrace], and
     * [FeedbackWorker.enqueue] as the flush hook, running on [appScope].
     */
    val feedbackOutbox: FeedbackOutbox by lazy {
        // Creating FeedbackApi here means the first touch of feedbackOutbox, which happens in
        // onCreate's coroutine, also builds the shared remote graph.
        FeedbackOutbox(
            api = remoteRetrofit.create(FeedbackApi::class.java),
            dir = File(filesDir, "feedback/outbox"),
            crash = crashTrace,
            schedule = { FeedbackWorker.enqueue(this) },
            scope = appScope,
        )
    }

    /**
     * Shares jwtStore with checkRepository's auth interceptor. Its identity-change hook clears the
     * same rateStatus instance that checkRepository is given.
     */
    val authRepository: AuthRepository by lazy {
        AuthRepository(
            jwtStore = jwtStore,
            api = RetrofitFactory.authApi(
                baseUrl = baseUrl,
                versionName = BuildConfig.VERSION_NAME,
                sdkInt = Build.VERSION.SDK_INT,
                deviceId = deviceIdProvider,
            ),
            credentials = CredentialManagerAuth(serverClientId = BuildConfig.GOOGLE_CLIENT_ID),
            // Signing in or out, and a session that expired or was ended, clear the cached rate
            // status and the usage counters.
            onIdentityChanged = {
                rateStatus.clear()
                UsageStore.clear(settingsPrefs())
            },
            // Server-driven session end (not a user action) is reported
            // through a notification.
            onSessionEnded = { SessionEndedNotifier.post(this) },
            validateSession = true,
        )
    }

    /**
     * Self-updater: its own OkHttp client, downloading into
     * `cacheDir/updates/`.
     */
    internal val updater: ApkUpdater by lazy {
        // Runs on its own Main.immediate scope rather than appScope, with a SupervisorJob so one
        // failed child does not cancel the rest. The installed version code comes from BuildConfig,
        // like the version name.
        ApkUpdater(
            dir = File(cacheDir, "updates"),
            client = OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build(),
            packageName = packageName,
            installedVersionCode = BuildConfig.VERSION_CODE.toLong(),
            readArchive = { apk: File -> readArchive(this, apk) },
            installer = SessionInstaller(this),
            canInstall = { packageManager.canRequestPackageInstalls() },
            pendingPrefs = getSharedPreferences("notices", Context.MODE_PRIVATE),
            scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate),
        )
    }

    /**
     * onUnauthorized and signedIn are lambdas, but CheckRepository calls signedIn once while it is
     * constructed, so building checkRepository also builds authRepository. The auth interceptor
     * is listed before PingCounters.
     */
    val checkRepository: CheckRepository by lazy {
        CheckRepository(
            api = RetrofitFactory.checkApi(
                baseUrl = baseUrl,
                versionName = BuildConfig.VERSION_NAME,
                sdkInt = Build.VERSION.SDK_INT,
                interceptors = listOf(
                    RetrofitFactory.authInterceptor(
                        jwtStore = jwtStore,
                        onUnauthorized = { authRepository.onUnauthorized() },
                    ),
                    PingCounters.interceptor(this),
                ),
                deviceId = deviceIdProvider,
            ),
            cache = WordCache(),
            rateStatus = rateStatus,
            signedIn = { authRepository.isSignedIn() },
        )
    }

    override fun onCreate() {
        super.onCreate()
        // Install the crash sink first so a crash anywhere in startup below
        // is captured.
        CrashTrace.install(crashTrace)
        // This first access is what constructs statusSurfaces.
        statusSurfaces.start()
        // Launch-time flush of any pending feedback.
        appScope.launch {
            // Runs on Dispatchers.IO, so building the outbox and the remote Retrofit graph happens
            // off the main thread.
            if (feedbackOutbox.hasPending()) {
                // runCatching keeps a failed enqueue from escaping as an uncaught exception in
                // appScope.
                runCatching { FeedbackWorker.enqueue(this@CyreTiaApplication) }
            }
        }
        // Runs on the main thread straight after launch returns, so it can overlap with the
        // feedback check above.
        simpleDesignCleanUp()
    }

    // Drops settings from the earlier design and turns health reminders on.
    private fun simpleDesignCleanUp() {
        val prefs = settingsPrefs()
        // Only writes when an old key is present, so launches after the first one leave the
        // preferences untouched.
        if (prefs.contains("fieldTypes.off") || prefs.contains(OLD_THEME_KEY)) {
            prefs.edit().remove("fieldTypes.off").remove(OLD_THEME_KEY).apply()
            // Checked with the old keys only, so reminders the user turns off later stay off.
            if (!HealthNotifier.remindersWanted(this)) {
                HealthNotifier.setRemindersWanted(this, true)
            }
        }
    }
}
