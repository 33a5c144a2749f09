/*
 * Adapts MainActivity.signIn into a plain no-argument callback.
 */
package org.cyretia.android.ui

private class SignInAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.signIn()
    }
}
