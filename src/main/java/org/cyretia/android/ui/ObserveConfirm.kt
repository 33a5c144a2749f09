/*
 * Suspends while routing updater confirmations to ConfirmCollector until cancelled.
 */
package org.cyretia.android.ui

private suspend fun observeConfirm(activity: MainActivity) {
                activity.updater.confirm.collect(ConfirmCollector(activity))
            }
