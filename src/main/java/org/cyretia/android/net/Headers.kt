/*
 * Shares header names between request building and rate-limit parsing, and gives Retrofit
 * responses a shortcut into RateHeaders.parse.
 */
package org.cyretia.android.net

import retrofit2.Response

// Request-side and response-side header names.
const val X_DEVICE_ID = "X-Device-Id"
const val X_CLIENT = "X-Client"
const val USER_AGENT = "User-Agent"
const val AUTHORIZATION = "Authorization"

/**
 * These are the reason, limit, remaining and reset headers, and the Day and Month pairs below add
 * longer windows.
 */
const val X_RATELIMIT_REASON = "X-RateLimit-Reason"
const val X_RATELIMIT_LIMIT = "X-RateLimit-Limit"
const val X_RATELIMIT_REMAINING = "X-RateLimit-Remaining"
const val X_RATELIMIT_RESET = "X-RateLimit-Reset"
const val X_RATELIMIT_LIMIT_DAY = "X-RateLimit-Limit-Day"
const val X_RATELIMIT_REMAINING_DAY = "X-RateLimit-Remaining-Day"
const val X_RATELIMIT_LIMIT_MONTH = "X-RateLimit-Limit-Month"
const val X_RATELIMIT_REMAINING_MONTH = "X-RateLimit-Remaining-Month"
/**
 * Standard HTTP header, given either in seconds or as an HTTP date.
 */
const val RETRY_AFTER = "Retry-After"

/** Parse the rate headers off a Retrofit response. */
fun Response<*>.rateHeaders(): RateHeaders? = RateHeaders.parse(headers())
