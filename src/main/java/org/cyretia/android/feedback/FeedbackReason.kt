/*
 * Maps each selectable reason to a fixed wire string; feedbackItem sends an empty string when no
 * reason is chosen.
 */
package org.cyretia.android.feedback

/**
 * The feedback reasons. [wire] is the English value the endpoint receives
 * regardless of the UI language.
 */
enum class FeedbackReason(val wire: String) {
    BUG("bug"),
    FALSE_ALARM("false_alarm"),
    MISSED_MISTAKE("missed_mistake"),
    BAD_SUGGESTION("bad_suggestion"),
    IDEA("idea"),
    OTHER("other"),
}
