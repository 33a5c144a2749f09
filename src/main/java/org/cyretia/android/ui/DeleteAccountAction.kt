/*
 * Adapts MainActivity.deleteAccount into a plain no-argument callback.
 */
package org.cyretia.android.ui

private class DeleteAccountAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.deleteAccount()
    }
}
