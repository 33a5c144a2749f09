/*
 * Mirrors each emitted AuthState into activity.account, so the latest emission always wins.
 */
package org.cyretia.android.ui

import kotlinx.coroutines.flow.FlowCollector
import org.cyretia.android.auth.AuthState

internal class AccountCollector(private val activity: MainActivity) : FlowCollector<AuthState> {
    override suspend fun emit(value: AuthState) {
        activity.account.value = value
    }
}
