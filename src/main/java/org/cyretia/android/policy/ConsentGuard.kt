/*
 * Decides whether user text may be read by asking the consent store on every call, so withdrawn
 * consent counts from the next check with nothing cached. isAllowed returns the store's answer.
 * assertAllowed turns a refusal into a thrown ConsentRequiredException.
 */
package org.cyretia.android.policy

import android.view.accessibility.AccessibilityEvent
import org.cyretia.android.log.AppLog
import org.cyretia.android.onboarding.ConsentStore

/**
 * PRIVACY GATE: the single decision point for whether this process may read user
 * text at all.
 */
class ConsentGuard(private val store: ConsentStore) {

    /**
     * Null until the first check, so the first call always logs; after that it holds the last
     * logged result, and repeated identical answers stay silent.
     */
    @Volatile private var logged: Boolean? = null

    /**
     * True only when the store reports consent as accepted.
     * Logs only when the result changes (consent flip), never per event.
     */
    fun isAllowed(): Boolean {
        val allowed = store.isAccepted()
        if (allowed != logged) {
            logged = allowed
            AppLog.i(TAG, "consent allowed=$allowed")
        }
        return allowed
    }

    /**
     * Throwing gate: callers that must not even read text call this and let the
     * [ConsentRequiredException] propagate.
     */
    fun assertAllowed(event: AccessibilityEvent) {
        if (!isAllowed()) {
            // The message carries only the numeric event type and no field text.
            throw ConsentRequiredException("no consent for event type ${event.eventType}")
        }
    }

    private companion object { const val TAG = "OromoA11y" }
}
