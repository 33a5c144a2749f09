/*
 * Holds a feedback report: the user's reason, message and optional contact, with app, Android,
 * device and service details and an optional trace.
 */
package org.cyretia.android.feedback

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only appVersion is renamed in JSON, to app_version; contact, device and trace default to null,
 * so decoding accepts JSON that omits them.
 */
@Serializable
data class FeedbackBody(
    val reason: String,
    val message: String,
    val contact: String? = null,
    @SerialName("app_version") val appVersion: String,
    val build: String,
    val android: String,
    val sdk: Int,
    val device: String? = null,
    val service: String,
    val language: String,
    val trace: List<String>? = null,
)
