/*
 * Adapts MainActivity.updateNow into a plain no-argument callback.
 */
package org.cyretia.android.ui

private class UpdateNowAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.updateNow()
    }
}
