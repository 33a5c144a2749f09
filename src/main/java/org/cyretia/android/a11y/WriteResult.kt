/*
 * Models one field write as success or as a failure carrying one of the companion's reason
 * strings.
 */
package org.cyretia.android.a11y

/**
 * Outcome of one write into the focused field. [written] = content converged
 * to the intent (an undo-lost failure still counts as written).
 */
sealed class WriteResult {
  data object Ok : WriteResult()
  data class Failed(val reason: String) : WriteResult()

  /**
   * Only Ok and a Failed carrying UNDO_LOST count as written; any other reason, including an
   * unlisted string, does not.
   */
  val written: Boolean get() = this == Ok || (this is Failed && reason == UNDO_LOST)

  companion object {
    const val REJECTED = "rejected"
    const val STALE = "stale"
    const val UNDO_LOST = "undo-lost"
    const val PASSWORD = "password"
    const val NO_FIELD = "no-field"
    const val ERROR = "error"
  }
}
