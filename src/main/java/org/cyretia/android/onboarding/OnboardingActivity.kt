/*
 * Drives the onboarding screens: a Compose screen renders the current step of an OnboardingFlow
 * stack and calls back into this activity through OnboardingActions. The flow, the service-enabled
 * flag and the opened-settings flag are read during composition. The step stack and the
 * opened-settings flag are saved across recreation. While resumed, a watcher on the accessibility
 * services re-checks the service and advances past TURN_ON. Every exit goes through leave(), which
 * opens MainActivity first when this activity is the task root.
 */
package org.cyretia.android.onboarding

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.database.ContentObserver
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.accessibility.AccessibilityManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import org.cyretia.android.BuildConfig
import org.cyretia.android.a11y.ServiceEnabled
import org.cyretia.android.health.HealthNotifier
import org.cyretia.android.health.Maker
import org.cyretia.android.health.OemResolver
import org.cyretia.android.log.AppLog
import org.cyretia.android.policy.UsageStore
import org.cyretia.android.ui.MainActivity
import org.cyretia.android.ui.CyreTiaTheme
import org.cyretia.android.ui.settings.AppLanguage
import org.cyretia.android.ui.settings.settingsPrefs

class OnboardingActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before setContent, so any read before onCreate throws.
     */
    internal lateinit var flow: OnboardingFlow
    /**
     * Mirrors ServiceEnabled.inSettings; refreshed in onCreate, in agree and on every
     * advanceIfEnabled call, and writing it recomposes the screen.
     */
    internal val enabled = mutableStateOf(false)
    internal val openedSettings = mutableStateOf(false)

    /**
     * Guards startTyping against a second tap; once set it stays set for this instance, so the
     * permission request or leave runs at most once.
     */
    private var finishing = false
    /**
     * On a given device at most one of these two is set, chosen by API level in onResume; they are
     * kept so onPause can unregister the same object.
     */
    private var observer: ContentObserver? = null
    private var servicesListener: AccessibilityManager.AccessibilityServicesStateChangeListener? = null

    /**
     * Registered at construction, as the result API requires it before the activity starts; the
     * callback ignores the grant result, so allow and deny both leave onboarding.
     */
    private val askNotifications =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { leave() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // With no saved stack, as on a fresh launch, the flow starts from the step named in the
        // launch intent.
        flow = savedInstanceState?.getStringArrayList(KEY_STACK)?.let { OnboardingFlow.restore(it) }
            ?: OnboardingFlow(listOf(startStep(intent)))
        // Survives rotation and process death, so the screen still knows the user already
        // opened the Settings screen.
        openedSettings.value = savedInstanceState?.getBoolean(KEY_OPENED) ?: false
        hideOverlaysOn(flow.step)
        // First read before composition, so the initial frame already shows the right state.
        enabled.value = ServiceEnabled.inSettings(this)

        // Computed once per creation; always false below API 33, where InstallPath is not
        // consulted.
        val sideloaded = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            InstallPath.detect(this) == InstallPath.SIDELOAD
        val consent = ConsentStore.of(this)

        setContent {
            CyreTiaTheme {
                val step = flow.step
                // Re-apply the overlay hide whenever the step changes, e.g. on Back navigation
                // into or out of PRIVACY.
                SideEffect { hideOverlaysOn(step) }
                BackHandler { back() }
                // language feeds the system locale's language, not the app's current one, into
                // AppLanguage.choiceFor; openAppInfo swallows any failure to start the
                // activity; canGoBack is true only when the stack holds more than one step.
                OnboardingScreen(
                    step,
                    OnboardingActions(
                        back = ::back,
                        language = {
                            val localeTag = Resources.getSystem().configuration
                                .locales.get(0)?.language
                            AppLanguage.apply(this@OnboardingActivity, AppLanguage.choiceFor(it, localeTag))
                        },
                        next = { flow.push(it) },
                        agree = { agree(consent) },
                        declineNotice = {
                            OnboardingNavigator.setDisclosureDeferred(this@OnboardingActivity, true)
                            leave()
                        },
                        openAccessibility = {
                            openedSettings.value = true
                            openAccessibilitySettings(this@OnboardingActivity)
                        },
                        laterTurnOn = {
                            OnboardingNavigator.setSetupDeferred(this@OnboardingActivity, true)
                            leave()
                        },
                        openAppInfo = {
                            runCatching { startActivity(OemResolver.appDetails(this@OnboardingActivity).intent) }
                        },
                        startTyping = ::startTyping,
                        watchDemo = { startActivity(DemoActivity.intent(this@OnboardingActivity)) },
                    ),
                    canGoBack = flow.stack.size > 1,
                    firstRun = flow.firstRun,
                    serviceOn = enabled.value,
                    openedSettings = openedSettings.value,
                    sideloaded = sideloaded,
                )
            }
        }
    }

    /**
     * Mirrors the two keys read back in onCreate.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putStringArrayList(KEY_STACK, flow.save())
        outState.putBoolean(KEY_OPENED, openedSettings.value)
    }

    /**
     * Checking first catches a change made while paused, since the watcher was unregistered then;
     * for example, the user switches the service on in Settings and returns.
     */
    override fun onResume() {
        super.onResume()
        // Watch the accessibility settings so flipping the service in Settings advances onboarding
        // immediately on return, rather than needing a manual refresh. API 33+ has a real listener;
        // older releases fall back to a ContentObserver on the secure setting that triggers a re-read.
        advanceIfEnabled()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val am = getSystemService(AccessibilityManager::class.java)
            val listener = AccessibilityManager.AccessibilityServicesStateChangeListener {
                advanceIfEnabled()
            }
            // Callbacks run on the main executor, so the Compose state writes in advanceIfEnabled
            // happen on the main thread.
            am?.addAccessibilityServicesStateChangeListener(mainExecutor, listener)
            servicesListener = listener
        } else {
            // A main-looper handler keeps onChange on the main thread as well.
            val handler = Handler(Looper.getMainLooper())
            val obs = object : ContentObserver(handler) {
                override fun onChange(selfChange: Boolean) = advanceIfEnabled()
            }
            // notifyForDescendants is false, so only changes to this exact secure setting trigger
            // a re-read.
            contentResolver.registerContentObserver(
                Settings.Secure.getUriFor(Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES),
                false,
                obs,
            )
            observer = obs
        }
    }

    /**
     * Pairs with onResume so exactly one watcher is live while resumed; without removal each
     * resume would add another and advanceIfEnabled would fire several times per change.
     */
    override fun onPause() {
        super.onPause()
        observer?.let { contentResolver.unregisterContentObserver(it) }
        observer = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            servicesListener?.let {
                getSystemService(AccessibilityManager::class.java)
                    ?.removeAccessibilityServicesStateChangeListener(it)
            }
        }
        servicesListener = null
    }

    /**
     * The snapshot is read before accept(), so prior is the version on record before this grant.
     * Example: prior 0 keeps the profile, prior 2 clears it, prior 4 keeps it.
     */
    internal fun agree(consent: ConsentStore) {
        // Clear any pre-v4 usage profile before accepting. Clearing only on a real upgrade
        // (stored>0 and <4) leaves a fresh install untouched.
        val prior = consent.snapshot().storedVersion
        if (prior != NO_CONSENT && prior < ConsentStore.METER_KEY_VERSION) UsageStore.clear(settingsPrefs())
        consent.accept()
        // The grant unblocks the keyboard, so the sticky "later" flag has done its job.
        OnboardingNavigator.setDisclosureDeferred(this, false)
        // Branch on whether the accessibility service is already on (user might have enabled it
        // from settings before first-run).
        val on = ServiceEnabled.inSettings(this)
        enabled.value = on
        // A null result finishes onboarding; TURN_ON replaces the top step; any other step
        // restarts the stack from that step after clearing the setup defer.
        when (val next = OnboardingFlow.afterAgree(on, flow.firstRun)) {
            null -> leave()
            OnboardingStep.TURN_ON -> flow.replace(next)
            else -> {
                // Any earlier "later" defer of the setup is resolved now.
                OnboardingNavigator.setSetupDeferred(this, false)
                flow.restart(next)
            }
        }
    }

    /**
     * Called from onResume and from every watcher callback, possibly many times; it acts only
     * while the top step is TURN_ON, so calls after advancing change nothing but the enabled flag,
     * and isFinishing stops a second leave after finish.
     */
    internal fun advanceIfEnabled() {
        enabled.value = ServiceEnabled.inSettings(this)
        if (enabled.value && flow.step == OnboardingStep.TURN_ON && !isFinishing) {
            // The service is live, so the earlier "later" defer is resolved.
            OnboardingNavigator.setSetupDeferred(this, false)
            // No following step means onboarding is done.
            val next = OnboardingFlow.afterTurnOn(flow.firstRun)
            if (next == null) leave() else flow.restart(next)
        }
    }

    /**
     * Example: on API 33+, permission not granted, first run and no earlier ask, the ask is
     * recorded before the dialog opens, so a later launch will not ask again, and the result
     * callback leaves. Every other case leaves at once.
     */
    internal fun startTyping() {
        if (finishing) return
        finishing = true
        val needsAsk = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        // After the dialog (allowed or denied) control returns and leaves onboarding. Only asked
        // on first-run with no prior ask on record.
        if (needsAsk && flow.firstRun && !HealthNotifier.permissionAsked(this)) {
            HealthNotifier.setPermissionAsked(this)
            askNotifications.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            leave()
        }
    }

    internal fun back() {
        // flow.back() returning true means a step was popped and the screen simply shows the
        // previous one; past this line the stack is at its bottom.
        if (flow.back()) return
        // From "you're all set" the sensible retreat is onward to the keyboard, not a dismissal.
        if (flow.step == OnboardingStep.READY) startTyping() else leave()
    }

    // Hide other apps' overlay windows while the privacy step is shown. API 31+ only.
    private fun hideOverlaysOn(step: OnboardingStep) {
        // Passing false on every other step lets overlays return when the user moves off PRIVACY.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            window.setHideOverlayWindows(step == OnboardingStep.PRIVACY)
        }
    }

    /**
     * Shared exit for agree, defer, the permission result, advanceIfEnabled and back.
     */
    internal fun leave() {
        // When onboarding is the task root, open the main screen so leaving doesn't close the app.
        if (isTaskRoot) {
            startActivity(Intent(this, MainActivity::class.java))
        }
        finish()
    }

    companion object {
        const val EXTRA_STEP = "onboarding.step"

        private const val KEY_STACK = "onboarding.stack"
        private const val KEY_OPENED = "onboarding.openedSettings"
        private const val TAG = "OromoA11y"

        /**
         * The extra must match an enum name exactly; a missing or unknown name falls back to
         * WELCOME.
         */
        private fun startStep(intent: Intent?): OnboardingStep {
            // TRY_IT lands on READY.
            if (intent?.getStringExtra(EXTRA_STEP) == "TRY_IT") return OnboardingStep.READY
            return intent?.getStringExtra(EXTRA_STEP)?.let { name ->
                OnboardingStep.entries.firstOrNull { it.name == name }
            } ?: OnboardingStep.WELCOME
        }

        const val DEBUG_MAKER_KEY = "debug.maker"

        // Debug builds may override the detected maker with an enum name stored in the app
        // settings; otherwise the maker comes from Build.MANUFACTURER.
        fun deviceMaker(context: Context): Maker {
            // In release builds raw is always null, so the stored key is ignored.
            val raw = if (BuildConfig.DEBUG) context.settingsPrefs().getString(DEBUG_MAKER_KEY, null) else null
            // A stored name that matches no Maker entry falls through to manufacturer detection.
            raw?.let { name -> Maker.entries.firstOrNull { it.name == name }?.let { return it } }
            return Maker.of(Build.MANUFACTURER)
        }

        // Points the accessibility settings at our own service entry through the settings
        // fragment-args extras, which are not a public API.
        fun accessibilitySettingsIntent(context: Context): Intent {
            // The flattened component string goes both in a top-level extra and in the nested args
            // bundle under the same key.
            val component = ServiceEnabled.component(context).flattenToString()
            val intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
            intent.putExtra(FRAGMENT_ARGS_KEY, component)
            val args = Bundle().apply { putString(FRAGMENT_ARGS_KEY, component) }
            intent.putExtra(SHOW_FRAGMENT_ARGS, args)
            return intent
        }

        // On API 33+ try the deep link first, then fall back to the generic accessibility list.
        fun openAccessibilitySettings(context: Context) {
            val plain = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                try {
                    context.startActivity(accessibilitySettingsIntent(context))
                    return
                } catch (e: ActivityNotFoundException) {
                    AppLog.w(TAG, "accessibility deep link not resolved, falling back", e)
                }
            }
            try {
                context.startActivity(plain)
            } catch (e: ActivityNotFoundException) {
                AppLog.w(TAG, "no accessibility settings activity on this device", e)
            }
        }

        /**
         * Keys read by the system Settings app to pick and highlight a fragment entry.
         */
        private const val FRAGMENT_ARGS_KEY = ":settings:fragment_args_key"
        private const val SHOW_FRAGMENT_ARGS = ":settings:show_fragment_args"
    }
}
