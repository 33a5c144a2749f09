/*
 * Exposes FeedbackOutbox.submit as a suspend function value. It suspends until the outbox answers
 * and returns that FeedbackOutcome unchanged.
 */
package org.cyretia.android.ui

import org.cyretia.android.feedback.FeedbackItem
import org.cyretia.android.feedback.FeedbackOutbox
import org.cyretia.android.feedback.FeedbackOutcome

private class SubmitFeedbackAction(private val outbox: FeedbackOutbox) : suspend (FeedbackItem) -> FeedbackOutcome {
    override suspend fun invoke(p0: FeedbackItem): FeedbackOutcome {
        return outbox.submit(p0)
    }
}
