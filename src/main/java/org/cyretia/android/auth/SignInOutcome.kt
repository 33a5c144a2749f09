/*
 * Models the three ways a sign-in attempt can end, so a when over it is exhaustive without an else
 * branch.
 */
package org.cyretia.android.auth

public sealed interface SignInOutcome {
  data class SignedIn(val email: String?) : SignInOutcome

  data object Cancelled : SignInOutcome

  /**
   * [reasonKey] identifies the kind of failure; [detail] is optional extra text.
   */
  data class Failed(val reasonKey: String, val detail: String? = null) : SignInOutcome
}
