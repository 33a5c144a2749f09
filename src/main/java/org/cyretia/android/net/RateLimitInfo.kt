/*
 * Serializable rate-limit quota snapshot with snake_case JSON keys; unlike RateLimit, every field
 * is non-null and required.
 */
package org.cyretia.android.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RateLimitInfo(
    @SerialName("remaining_day") val remainingDay: Int,
    @SerialName("remaining_month") val remainingMonth: Int,
    @SerialName("limit_day") val limitDay: Int,
    @SerialName("limit_month") val limitMonth: Int,
)
