/*
 * Decides which screen a launch should open and builds the Intent for it. The decision uses four
 * inputs: the consent state, the accessibility-service toggle, and two separate deferral flags.
 * `of` ties the navigator to a ConsentStore, to ServiceEnabled and to one private preferences
 * file, while tests can pass their own lambdas. `route` reads consent once and checks the toggle
 * only when consent is OK. It may clear the setup deferral as a side effect, then picks the first
 * matching arm. `intentFor` turns the chosen route into an Intent.
 */
package org.cyretia.android.onboarding

import android.content.Context
import android.content.Intent
import org.cyretia.android.a11y.ServiceEnabled
import org.cyretia.android.log.AppLog
import org.cyretia.android.ui.MainActivity

/**
 * The single routing decision, shared by the entry activities so neither re-implements
 * route logic.
 *
 * Pure decision ([route]) over injected state for tests; [of] wires the real stores.
 *
 * [serviceEnabled] is a lambda (not a plain Boolean) so [route] probes the real toggle
 * state at most once per route, and only when consent is OK.
 *
 * [setupDeferred] lets a user who deliberately defers the accessibility-service toggle
 * reach MAIN instead of being sent back to setup on every start. [clearSetupDeferred] runs
 * as soon as the toggle is actually seen to be ON, so a later toggle-OFF re-prompts rather
 * than staying silently bypassed.
 */
class OnboardingNavigator(
    private val consent: ConsentStore,
    private val serviceEnabled: () -> Boolean,
    private val setupDeferred: () -> Boolean = { false },
    private val clearSetupDeferred: () -> Unit = {},
    private val disclosureDeferred: () -> Boolean = { false },
    private val disclosureDeferredVersion: () -> Int = { 0 },
) {
    companion object {
        private const val TAG = "OromoA11y"
        /**
         * Every deferral flag is stored in this one preferences file. A reader and a writer must
         * use the same file and key, or a stored flag reads back as its default of false or 0.
         */
        private const val PREFS = "onboarding"
        private const val KEY_SETUP_DEFERRED = "setupDeferred"

        /** Key for the disclosure defer — distinct from KEY_SETUP_DEFERRED above. Both
         *  deferrals can be outstanding at once; the route cascade treats them independently.
         *  The disclosure defer records a version beside the boolean so a later version
         *  voids it. */
        private const val KEY_DISCLOSURE_DEFERRED = "disclosureDeferred"
        private const val KEY_DISCLOSURE_DEFERRED_VERSION = "disclosureDeferredVersion"

        fun of(context: Context): OnboardingNavigator {
            // The lambdas below keep the application context for as long as the navigator lives,
            // not the context that was passed in.
            val app = context.applicationContext
            return OnboardingNavigator(
                consent = ConsentStore.of(app),
                serviceEnabled = { ServiceEnabled.inSettings(app) },
                setupDeferred = { isSetupDeferred(app) },
                clearSetupDeferred = { setSetupDeferred(app, false) },
                disclosureDeferred = { isDisclosureDeferred(app) },
                disclosureDeferredVersion = { disclosureDeferredVersion(app) },
            )
        }

        fun isDisclosureDeferred(context: Context): Boolean =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY_DISCLOSURE_DEFERRED, false)

        /**
         * Reads 0 when the defer was never set or has been cleared.
         */
        private fun disclosureDeferredVersion(context: Context): Int =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getInt(KEY_DISCLOSURE_DEFERRED_VERSION, 0)

        /** Set/clear the disclosure defer. Lives on the navigator, beside
         *  [isDisclosureDeferred], so every onboarding deferral flag goes through one place.
         *
         *  Records [ConsentStore.CURRENT_VERSION] beside the boolean while setting it (0 when
         *  clearing), so the route's OUTDATED arm only honors the defer at that version. */
        fun setDisclosureDeferred(context: Context, deferred: Boolean) {
            // Both keys go into one edit, so the boolean and its version are changed together. For
            // example, after `setDisclosureDeferred(ctx, true)` the stored version is 5. With
            // `consent.currentVersion` at 5, OUTDATED routes to MAIN; at 6 it routes to
            // DISCLOSURE.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_DISCLOSURE_DEFERRED, deferred)
                .putInt(KEY_DISCLOSURE_DEFERRED_VERSION, if (deferred) ConsentStore.CURRENT_VERSION else 0)
                .apply()
        }

        fun isSetupDeferred(context: Context): Boolean =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY_SETUP_DEFERRED, false)

        /**
         * This touches only the setup key. `route` clears it through `clearSetupDeferred` once the
         * toggle is seen ON.
         */
        fun setSetupDeferred(context: Context, deferred: Boolean) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_SETUP_DEFERRED, deferred)
                .apply()
        }

        /** The Intent for a route: an [OnboardingActivity] carrying its start-step extra,
         *  or MainActivity for [OnboardingRoute.MAIN]. The one place the route-to-step
         *  mapping lives. */
        fun intentFor(context: Context, route: OnboardingRoute): Intent = when (route) {
            // The Intent carries the OnboardingStep enum name as a string under the key
            // "onboarding.step".
            OnboardingRoute.WELCOME ->
                Intent(context, OnboardingActivity::class.java)
                    .putExtra(OnboardingActivity.EXTRA_STEP, OnboardingStep.WELCOME.name)
            OnboardingRoute.DISCLOSURE ->
                Intent(context, OnboardingActivity::class.java)
                    .putExtra(OnboardingActivity.EXTRA_STEP, OnboardingStep.PRIVACY.name)
            OnboardingRoute.ACCESSIBILITY_SETUP ->
                Intent(context, OnboardingActivity::class.java)
                    .putExtra(OnboardingActivity.EXTRA_STEP, OnboardingStep.TURN_ON.name)
            // MAIN gets no step extra.
            OnboardingRoute.MAIN -> Intent(context, MainActivity::class.java)
        }
    }

    /** Pure routing for the current state. `when` is the gate ORDER (consent before service):
     *  as with any first-match chain the arms shadow each other, so the order IS the rule.
     *  - PENDING + disclosureDeferred -> MAIN.
     *  - PENDING -> WELCOME.
     *  - OUTDATED + deferred at the current version -> MAIN; else -> DISCLOSURE.
     *  - OK + disabled + !setupDeferred -> ACCESSIBILITY_SETUP.
     *  - else -> MAIN. */
    fun route(): OnboardingRoute {
        // The snapshot is taken once, so every arm below judges the same consent state.
        val consentState = consent.snapshot().state
        // When consent is not OK, `serviceOn` stays null and the toggle is never checked. The log
        // then shows "-" for it.
        val serviceOn = if (consentState == ConsentState.OK) serviceEnabled() else null
        // Once the toggle is observed ON, the setup deferral is spent — clear it so a later
        // toggle-OFF re-prompts instead of staying silently bypassed.
        if (serviceOn == true && setupDeferred()) clearSetupDeferred()
        val route = when {
            // For PENDING, only the boolean is checked. A stored disclosure defer skips WELCOME
            // whatever version it recorded.
            consentState == ConsentState.PENDING && disclosureDeferred() -> OnboardingRoute.MAIN
            consentState == ConsentState.PENDING -> OnboardingRoute.WELCOME
            // The version read here is 0 unless a defer is set. For example, a defer stored at 5
            // with `currentVersion` 5 gives MAIN, but once the version is bumped to 6 the next arm
            // gives DISCLOSURE.
            consentState == ConsentState.OUTDATED && disclosureDeferredVersion() == consent.currentVersion -> OnboardingRoute.MAIN // deferred disclosure, honored at the current version only
            consentState == ConsentState.OUTDATED -> OnboardingRoute.DISCLOSURE // re-warn on a privacy-policy version bump
            // This is reached when consent is OK. Here `serviceOn` is false when the toggle is off.
            // `setupDeferred` is read again after any clearing above, but with the toggle ON that
            // arm is never taken, so the clearing cannot change this result.
            serviceOn != true && !setupDeferred() -> OnboardingRoute.ACCESSIBILITY_SETUP // covers both "not enabled yet" and "toggle OFF"
            // Toggle ON, or the user deliberately skipped setup: go to MAIN rather than
            // re-forcing the same skippable screen every start.
            else -> OnboardingRoute.MAIN
        }
        // Every decision is logged together with the inputs that produced it.
        AppLog.i(TAG, "route=$route consent=$consentState serviceEnabled=${serviceOn ?: "-"}")
        return route
    }
}
