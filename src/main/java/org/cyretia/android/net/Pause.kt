package org.cyretia.android.net

/** A pause of the given kind, lasting until the given time (epoch millis). */
data class Pause(val kind: PauseKind, val untilEpochMs: Long)
