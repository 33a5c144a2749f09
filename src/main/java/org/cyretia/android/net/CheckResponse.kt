package org.cyretia.android.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Raw check payload. */
@Serializable
data class CheckResponse(
    @SerialName("engine_version") val engineVersion: String? = null,
    val results: List<CheckResultItem> = emptyList(),
    @SerialName("rate_limit") val rateLimit: RateLimitInfo? = null,
)
