package org.cyretia.android.policy

/**
 * The member has hit their quota: [monthly] true for the monthly quota, false for the daily
 * one, which lasts until [untilMs].
 */
data class LimitReached(val monthly: Boolean, val untilMs: Long)
