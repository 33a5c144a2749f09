package org.cyretia.android.policy

/** A snapshot of today's quota usage and when it was observed. */
data class Usage(val used: Int, val limit: Int, val atMs: Long)
