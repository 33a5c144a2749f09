package org.cyretia.android.ui.settings

/** Where the feedback form is in its life. */
enum class FeedbackStatus { EDITING, SENDING, SENT, QUEUED, RATE_LIMITED, FAILED }
