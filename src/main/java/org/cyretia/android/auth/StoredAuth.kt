/*
 * Expiry checks take the current epoch second from the caller instead of reading a clock.
 */
package org.cyretia.android.auth

/** The stored session: the token, the account email, and the token's expiry in epoch seconds. */
public data class StoredAuth(
  val token: String,
  val email: String?,
  val expiresAtEpochSec: Long,
) {
  /** "Expired" includes a 60-second skew so a token that is *about to* lapse is treated as lapsed. */
  fun isExpired(nowEpochSec: Long): Boolean = nowEpochSec >= (expiresAtEpochSec - 60L)

  /**
   * Same test as isExpired with a caller-chosen margin: with expiry 1000 and withinSec 300, it is
   * true from now 700.
   */
  fun expiresWithin(
    withinSec: Long,
    nowEpochSec: Long,
  ): Boolean = nowEpochSec >= (expiresAtEpochSec - withinSec)
}
