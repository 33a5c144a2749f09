/*
 * Reports only the rising edge of a validated flag, so repeated capability callbacks carrying the
 * same state signal once.
 */
package org.cyretia.android.a11y

/**
 * Detects the transition into the validated capability state, fed from
 * NetworkCallback.onCapabilities, which can be re-delivered many times while
 * the state itself does not change.
 */
class ValidatedTransition {
  private var validated = false

  /** Returns true exactly once per transition into the validated state. */
  fun onCapabilities(nowValidated: Boolean): Boolean {
    // Example: inputs false, true, true return false, true, false.
    val came = nowValidated && !validated
    validated = nowValidated
    return came
  }

  fun onLost() {
    validated = false
  }
}
