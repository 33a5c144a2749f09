package org.cyretia.android.feedback

/**
 * The outbox item: the (already size-capped) [body] plus the crash stamp that
 * rode in its trace. The stamp lives outside the wire body, so the preview and
 * the size limit never see it.
 */
data class FeedbackItem(
    val body: FeedbackBody,
    val crashStamp: String? = null,
)
