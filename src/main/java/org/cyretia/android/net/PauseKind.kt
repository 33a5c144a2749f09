/*
 * The kind tag that a Pause carries alongside its end time.
 */
package org.cyretia.android.net

/** The kind of a pause. */
enum class PauseKind {
    MINUTE,
    DAY,
    MONTH,
    UPDATE,
    SERVER,
}
