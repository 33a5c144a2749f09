/*
 * Turns a sign-in failure reason key or an account-deletion outcome into a localized message from
 * the given resources. Cancellation, an unreachable network and an ended session each get a
 * message of their own. Every other key is placed inside the generic sign-in failure string as a
 * reason phrase, and unrecognized keys get the unknown-reason phrase.
 */
package org.cyretia.android.ui

import android.content.res.Resources
import org.cyretia.android.R
import org.cyretia.android.auth.DeleteOutcome

private const val KEY_SHEET = "updateSheetFor"               // which update sheet is open
/**
 * Companion key to KEY_SHEET, named for an unresolved force-stop flag.
 */
private const val KEY_FORCE_STOP = "forceStopUnresolved"

/** Why a sign-in failed → the localized line that names the actual reason. */
fun signInErrorMessage(res: Resources, reasonKey: String): String = when (reasonKey) {
    "CANCELLED" -> res.getString(R.string.signin_err_cancelled)
    "NETWORK_UNREACHABLE" -> res.getString(R.string.signin_err_network)
    "SESSION_ENDED" -> res.getString(R.string.signin_session_ended)
    else -> res.getString(
        R.string.signin_failed,
        when (reasonKey) {
            "NOT_OFFERED" -> res.getString(R.string.signin_err_not_offered)
            "STORAGE_FAILED" -> res.getString(R.string.signin_err_storage)
            "NO_CREDENTIAL" -> res.getString(R.string.signin_err_no_credential)
            "SERVER_ERROR" -> res.getString(R.string.signin_err_server)
            "OAUTH_REJECTED" -> res.getString(R.string.signin_err_oauth_rejected)
            else -> res.getString(R.string.signin_err_unknown)
        },
    )
}

/** An account deletion outcome → its localized message. */
fun deleteOutcomeMessage(res: Resources, outcome: DeleteOutcome): String = when (outcome) {
    // Deleted and SessionEnded are matched as single values, while Failed is matched by type, so
    // any details it carries never reach the message.
    DeleteOutcome.Deleted -> res.getString(R.string.account_deleted)
    DeleteOutcome.SessionEnded -> res.getString(R.string.account_delete_session_ended)
    is DeleteOutcome.Failed -> res.getString(R.string.account_delete_failed)
}
