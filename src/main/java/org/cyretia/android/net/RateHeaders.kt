/*
 * Reads an API response's rate-limit headers into nullable typed fields. The companion's parse
 * trims and converts each header, and returns null when none could be read.
 */
package org.cyretia.android.net

import okhttp3.Headers

/**
 * Rate-limit headers returned by the API: the `X-RateLimit-*` values,
 * `Retry-After` and `X-RateLimit-Reason`.
 *
 * A `null` field means the header was absent or malformed.
 */
data class RateHeaders(
    val limit: Int? = null,
    val remaining: Int? = null,
    val resetSec: Long? = null,
    val limitDay: Int? = null,
    val remainingDay: Int? = null,
    val limitMonth: Int? = null,
    val remainingMonth: Int? = null,
    val retryAfterSec: Int? = null,
    val reason: String? = null,
) {
    companion object {
        /** Returns null when no rate-limit header could be read from the response. */
        fun parse(headers: Headers): RateHeaders? {
            // Trims before converting, so " 30 " becomes 30, while a non-numeric or
            // out-of-Int-range value becomes null instead of throwing.
            fun int(name: String): Int? = headers[name]?.trim()?.toIntOrNull()
            // The reset value alone is read as a Long, and a blank reason is stored as null.
            val h = RateHeaders(
                limit = int(X_RATELIMIT_LIMIT),
                remaining = int(X_RATELIMIT_REMAINING),
                resetSec = headers[X_RATELIMIT_RESET]?.trim()?.toLongOrNull(),
                limitDay = int(X_RATELIMIT_LIMIT_DAY),
                remainingDay = int(X_RATELIMIT_REMAINING_DAY),
                limitMonth = int(X_RATELIMIT_LIMIT_MONTH),
                remainingMonth = int(X_RATELIMIT_REMAINING_MONTH),
                retryAfterSec = int(RETRY_AFTER),
                reason = headers[X_RATELIMIT_REASON]?.trim()?.takeIf { it.isNotEmpty() },
            )
            // Data-class equality against an all-null default instance means headers that are
            // present but all malformed also produce null.
            return if (h == RateHeaders()) null else h
        }
    }
}
