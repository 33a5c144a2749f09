package org.cyretia.android.feedback

/** The send flow's outcome, for the sheet's "sent"/"later" messaging. */
sealed interface FeedbackOutcome {
    /** The server accepted the report. */
    data class Sent(val id: String?) : FeedbackOutcome
    /** Parked in the outbox for a later send. */
    data object Queued : FeedbackOutcome
    /** The server rejected the report outright. */
    data class Rejected(val code: Int) : FeedbackOutcome
    /** The send was held back by rate limiting. */
    data object RateLimited : FeedbackOutcome
}
