/*
 * Wraps a DrawerActions as a no-argument function that requests a retry.
 */
package org.cyretia.android.overlay

internal class RetryAction(
    private val actions: DrawerActions,
) : () -> Unit {
    override fun invoke() = actions.retry()
}
