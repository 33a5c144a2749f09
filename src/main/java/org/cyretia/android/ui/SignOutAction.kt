/*
 * Adapts MainActivity.signOut into a plain no-argument callback.
 */
package org.cyretia.android.ui

private class SignOutAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.signOut()
    }
}
