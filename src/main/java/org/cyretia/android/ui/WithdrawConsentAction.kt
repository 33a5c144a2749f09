/*
 * Adapts MainActivity.withdrawConsent into a plain no-argument callback.
 */
package org.cyretia.android.ui

private class WithdrawConsentAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.withdrawConsent()
    }
}
