/*
 * Suspends while collecting auth changes until the flow ends or is cancelled.
 */
package org.cyretia.android.ui

private suspend fun observeAuth(activity: MainActivity) {
                activity.auth.observe().collect(AccountCollector(activity))
            }
