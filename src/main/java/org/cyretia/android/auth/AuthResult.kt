/*
 * What a credential source hands back: a Google ID token with the account email, or a failure
 * with a reason key.
 */
package org.cyretia.android.auth

/** Result of asking for a Google ID token. */
public sealed interface AuthResult {
  /** The [idToken] to exchange, and the account [email] when known. */
  data class Success(val idToken: String, val email: String?) : AuthResult

  /**
   * [reasonKey] identifies the kind of failure; [detail] is optional extra text.
   */
  data class Failed(val reasonKey: String, val detail: String? = null) : AuthResult
}
