/*
 * Awaits the caller's send function and maps its outcome onto the form's status.
 */
package org.cyretia.android.ui.settings

import org.cyretia.android.feedback.FeedbackItem
import org.cyretia.android.feedback.FeedbackOutcome

/**
 * Sends [item] and reflects the outcome on [form]'s status.
 */
internal suspend fun sendFeedbackItem(
    form: FeedbackForm,
    onSend: suspend (FeedbackItem) -> FeedbackOutcome,
    item: FeedbackItem,
) {
    // The when has no else, so it must cover every FeedbackOutcome. A Rejected outcome becomes
    // FAILED.
    form.status = when (onSend(item)) {
        is FeedbackOutcome.Sent -> FeedbackStatus.SENT
        FeedbackOutcome.Queued -> FeedbackStatus.QUEUED
        FeedbackOutcome.RateLimited -> FeedbackStatus.RATE_LIMITED
        is FeedbackOutcome.Rejected -> FeedbackStatus.FAILED
    }
}
