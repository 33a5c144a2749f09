/*
 * Holds the feedback form's fields as Compose snapshot state, so that edits recompose whatever
 * reads them, and derives from them whether sending is allowed. The companion Saver flattens the
 * form into a six-element list and rebuilds it by position, so save and restore must change
 * together. Status is set from outside, for example by sendFeedbackItem. Only restore rewrites it
 * on its own.
 */
package org.cyretia.android.ui.settings

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.setValue
import org.cyretia.android.feedback.FeedbackReason

/**
 * State of the feedback form, kept as snapshot state so it can be held outside
 * the sheet that draws it and saved and restored through [Saver].
 */
@Stable
class FeedbackForm(
    reason: FeedbackReason? = null,
    message: String = "",
    contact: String = "",
    technical: Boolean = true,
    previewOpen: Boolean = false,
    status: FeedbackStatus = FeedbackStatus.EDITING,
) {
    var reason by mutableStateOf(reason)
    var message by mutableStateOf(message)
    var contact by mutableStateOf(contact)
    var technical by mutableStateOf(technical)
    var previewOpen by mutableStateOf(previewOpen)
    var status by mutableStateOf(status)

    /**
     * A message of only spaces gives false, as does a missing reason. It is also false while the
     * status is SENDING.
     */
    val canSend: Boolean get() = reason != null &&
        message.isNotBlank() && status != FeedbackStatus.SENDING

    /**
     * Restore reads by index in the same order that save writes. An unset reason is saved as null
     * and comes back as null. valueOf throws if a saved name is no longer in its enum.
     */
    companion object {
        /** Saves the fields as a list, enums by name. */
        val Saver: Saver<FeedbackForm, Any> = listSaver<FeedbackForm, Any?>(
            save = { f ->
                listOf(f.reason?.name, f.message, f.contact,
                    f.technical, f.previewOpen, f.status.name)
            },
            restore = { a ->
                FeedbackForm(
                    reason = (a[0] as String?)?.let { FeedbackReason.valueOf(it) },
                    message = a[1] as String,
                    contact = a[2] as String,
                    technical = a[3] as Boolean,
                    previewOpen = a[4] as Boolean,
                    // A send in progress cannot be resumed after a restore, so
                    // SENDING comes back as EDITING.
                    status = FeedbackStatus.valueOf(a[5] as String)
                        .let { s -> if (s == FeedbackStatus.SENDING) FeedbackStatus.EDITING else s },
                )
            },
        )
    }
}
