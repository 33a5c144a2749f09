/*
 * Decides when a failed check for a field is retried, with exponential backoff. Each outcome goes
 * through onResult, which passes a delay to the injected schedule callback. onRetryRan clears that
 * pending delay once it has fired, and onScreen pauses or resumes it with the display. The attempt
 * count belongs to one field key and restarts on a new key, on a success, or through onBackOnline
 * after a NO_INTERNET failure.
 */
package org.cyretia.android.a11y

import org.cyretia.android.overlay.FailureKind

class RetryPolicy(
    private val schedule: (delayMs: Long) -> Unit,
    private val cancel: () -> Unit,
    private val firstMs: Long = FIRST_MS,
    private val maxMs: Long = MAX_MS,
    private val maxAttempts: Int = MAX_ATTEMPTS,
) {
    private var field: Any? = null
    private var attempts = 0

    
    val attemptsMade: Int
        get() = attempts

    
    var lastKind: FailureKind? = null
        private set

    
    var pendingMs: Long? = null
        private set

    private var screenOn = true

    fun onResult(fieldKey: Any, kind: FailureKind?) {
        // A different key means a different field, so earlier attempts must not shorten its retry
        // budget.
        if (fieldKey != field) {
            field = fieldKey
            attempts = 0
        }
        clearPending()
        lastKind = kind
        if (kind == null) {
            attempts = 0
            return
        }
        if (kind in RETRYABLE && attempts < maxAttempts) {
            // The delay doubles from firstMs and is capped at maxMs. With the defaults it runs
            // 5000, 10000, 20000, 40000, then 80000 cut to 60000. Capping the shift at 20 keeps it
            // bounded for a large maxAttempts.
            val delay = (firstMs shl attempts.coerceAtMost(20)).coerceAtMost(maxMs)
            attempts++
            pendingMs = delay
            if (screenOn) schedule(delay)
        }
    }

    fun onRetryRan() { pendingMs = null }

    fun reset() {
        clearPending()
        field = null
        attempts = 0
        lastKind = null
    }

    fun onScreen(on: Boolean) {
        if (on == screenOn) return
        screenOn = on
        // Turning the screen off cancels the timer but keeps pendingMs, so turning it back on
        // reschedules the same full delay.
        if (!on) cancel() else pendingMs?.let(schedule)
    }

    fun onBackOnline(): Boolean {
        if (lastKind != FailureKind.NO_INTERNET) return false
        clearPending()
        attempts = 0
        return true
    }

    private fun clearPending() {
        if (pendingMs != null) cancel()
        pendingMs = null
    }

    companion object {
        const val FIRST_MS: Long = 5_000
        const val MAX_MS: Long = 60_000
        const val MAX_ATTEMPTS: Int = 5

        val RETRYABLE = setOf(FailureKind.NO_INTERNET, FailureKind.SERVER)
    }
}
