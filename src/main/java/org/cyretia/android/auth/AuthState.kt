/*
 * The account state the app shows: anonymous, a refresh in progress, signed in until an expiry, or
 * an error that keeps its reason key for the message.
 */
package org.cyretia.android.auth

/** Sign-in state, published by [AuthRepository]. */
public sealed interface AuthState {
  data object Anonymous : AuthState

  /** A stored session is being renewed; counts as signed in. */
  data object Refreshing : AuthState

  /** Signed in as [email] (null when unknown) until [expiresAtEpochSec]. */
  data class SignedIn(val email: String?, val expiresAtEpochSec: Long) : AuthState

  /**
   * [reasonKey] identifies the kind of failure; [detail] is optional extra text.
   */
  data class Error(val reasonKey: String, val detail: String? = null) : AuthState
}
