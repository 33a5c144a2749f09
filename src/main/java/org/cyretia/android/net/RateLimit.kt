/*
 * Nullable rate-limit counters and limits, plus a reset time in epoch seconds.
 */
package org.cyretia.android.net

data class RateLimit(
    val remainingMinute: Int?,
    val remainingDay: Int?,
    val remainingMonth: Int?,
    val limitDay: Int?,
    val limitMonth: Int?,
    val resetEpochSec: Long?,
)
