/*
 * Character caps that take applies to each text field, one line count shared by log and crash
 * lines, and a byte cap on the whole encoded body.
 */
package org.cyretia.android.feedback

/**
 * The client-side payload limits; [BODY_BYTES] caps the body as measured in
 * the serialization the wire sends (see encodedSize).
 */
internal object FeedbackLimits {
    const val MESSAGE = 2_000
    const val CONTACT = 200
    const val BUILD = 40
    const val ANDROID = 20
    const val DEVICE = 80
    const val SERVICE = 20
    const val LANGUAGE = 10
    const val TRACE_LINES = 300
    const val TRACE_LINE = 400
    const val BODY_BYTES = 122_880
}
