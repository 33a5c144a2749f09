/*
 * Account deletion ends in one of three ways: deleted, failed with a reason key, or the session
 * ended.
 */
package org.cyretia.android.auth

/** Outcome of deleting the account. */
sealed interface DeleteOutcome {
    data object Deleted : DeleteOutcome
    data class Failed(val reasonKey: String) : DeleteOutcome
    data object SessionEnded : DeleteOutcome
}
