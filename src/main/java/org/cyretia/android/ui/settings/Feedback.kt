/*
 * Builds the feedback screen, which shows either an editable report form or a confirmation, based
 * on the status held in FeedbackForm. Each change to reason, message, contact or the technical
 * toggle rebuilds a FeedbackItem. Both the preview panel and the send action use that same item,
 * so the preview always matches what will be handed to onSend. Sending sets the status to SENDING
 * right away, awaits the injected suspend lambda in a composition-bound coroutine, and maps its
 * outcome back into the status. SENT and QUEUED replace the form with the done view. RATE_LIMITED
 * and FAILED keep the form visible with a notice so the user can try again.
 */
package org.cyretia.android.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.cyretia.android.R
import org.cyretia.android.feedback.FeedbackFacts
import org.cyretia.android.feedback.FeedbackItem
import org.cyretia.android.feedback.FeedbackLimits
import org.cyretia.android.feedback.FeedbackOutcome
import org.cyretia.android.feedback.FeedbackReason
import org.cyretia.android.feedback.feedbackItem
import org.cyretia.android.feedback.previewText
import org.cyretia.android.ui.components.ButtonKind
import org.cyretia.android.ui.components.CardTone
import org.cyretia.android.ui.components.ListGroup
import org.cyretia.android.ui.components.ListRow
import org.cyretia.android.ui.components.MonoBox
import org.cyretia.android.ui.components.OromoButton
import org.cyretia.android.ui.components.OromoCard
import org.cyretia.android.ui.components.RadioGroup
import org.cyretia.android.ui.components.RadioRow
import org.cyretia.android.ui.components.SectionHeader
import org.cyretia.android.ui.components.Trailing
import org.cyretia.android.ui.components.FieldFrame
import org.cyretia.android.ui.theme.LocalOromoColors
import org.cyretia.android.ui.theme.OromoIcons
import org.cyretia.android.ui.theme.OromoType

/**
 * The in-app reporting screen: a detail list with the report title and a back action,
 * then a reason radio card, a message field, an optional contact field, the
 * issue-details toggle, a show-what-will-be-sent preview button, and the Send button
 * with a hint line. Once sent or queued, the done state replaces the form. The send
 * action is the injected [onSend] lambda; this screen never names a transport.
 *
 * [form] owns the field + submit state. The preview text is derived from
 * [previewText]; the preview panel is a mono box.
 */
@Composable
fun FeedbackScreen(
    facts: FeedbackFacts,
    onSend: suspend (FeedbackItem) -> FeedbackOutcome,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    form: FeedbackForm = rememberFeedbackForm(),
) {
    // The back action and the done view's button both call onBack, so leaving after a send and
    // abandoning the form take the same path.
    DetailList(stringResource(R.string.set_report_title), onBack, modifier) {
        // Only SENT and QUEUED are final. Every other status, including SENDING, RATE_LIMITED and
        // FAILED, keeps the form in place so its fields stay editable and can be resent.
        if (form.status == FeedbackStatus.SENT || form.status == FeedbackStatus.QUEUED) {
            FeedbackDone(queued = form.status == FeedbackStatus.QUEUED, onDone = onBack)
        } else {
            FeedbackFormBody(facts, form, onSend)
        }
    }
}

/** The editable form: reason radio card, message + contact fields, the issue-details
 * (technical attachment) toggle, the show-what-will-be-sent preview, and the notices +
 * Send CTA + hint line. */
@Composable
private fun FeedbackFormBody(
    facts: FeedbackFacts,
    form: FeedbackForm,
    onSend: suspend (FeedbackItem) -> FeedbackOutcome,
) {
    val c = LocalOromoColors.current
    val scope = rememberCoroutineScope()
    val focus = LocalFocusManager.current
    // The keys list every input that feedbackItem reads. If a new input is added to the item
    // without adding it here, the preview and the sent item would show stale data until one of the
    // existing keys changed.
    val item = remember(form.reason, form.message, form.contact, form.technical, facts) {
        feedbackItem(
            reason = form.reason,
            message = form.message,
            contact = form.contact,
            technical = form.technical,
            facts = facts,
        )
    }

    // send is redefined on each recomposition, and the Send button references it through ::send,
    // so it always captures the item from the latest composition.
    fun send() {
        // This is the same flag that disables the Send button, so a tap that slips through while
        // the button is disabled still does nothing.
        if (!form.canSend) return
        focus.clearFocus()
        // The status is set synchronously before the coroutine starts, so the button label
        // switches to sending and the hint hides on the next frame, even while onSend is still
        // suspended.
        form.status = FeedbackStatus.SENDING
        // The scope comes from rememberCoroutineScope. If the form leaves composition before
        // onSend returns, the coroutine is cancelled and the status is never updated from its
        // outcome.
        scope.launch {
            // sendFeedbackItem maps every FeedbackOutcome onto a status.
            sendFeedbackItem(form, onSend, item)
        }
    }

    // -- Reason radio card. 56dp rows, 20dp corner radius.
    SectionHeader(stringResource(R.string.feedback_reason_header))
    Column(
        modifier = Modifier
            .padding(horizontal = 16.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(c.surfaceContainer),
    ) {
        RadioGroup {
            // divider is false only for index 0, so every row except the first gets a separator. With
            // six reasons that makes five separators. Tapping a row writes straight to
            // form.reason, which also rekeys the remembered item.
            FeedbackReason.entries.forEachIndexed { i, reason ->
                RadioRow(
                    text = reasonLabel(reason),
                    selected = form.reason == reason,
                    onClick = { form.reason = reason },
                    minHeight = 56.dp,
                    divider = i > 0,
                )
            }
        }
    }

    // -- Fields: message and contact.
    Column(
        modifier = Modifier
            .padding(start = 16.dp, top = 20.dp, end = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // take(2000) truncates input, including pastes, so a 2500-character paste keeps only its
        // first 2000 characters. The limit is applied to the whole new value, not just the
        // inserted part.
        TextBox(
            value = form.message,
            onChange = { form.message = it.take(FeedbackLimits.MESSAGE) },
            label = stringResource(R.string.feedback_message_label),
            placeholder = stringResource(R.string.feedback_message_placeholder),
            singleLine = false,
        )
        // The contact limit works the same way at 200 characters. The field is single-line, so the
        // keyboard offers a Done action instead of a newline.
        TextBox(
            value = form.contact,
            onChange = { form.contact = it.take(FeedbackLimits.CONTACT) },
            label = stringResource(R.string.feedback_contact_label),
            help = stringResource(R.string.feedback_contact_help),
            singleLine = true,
        )
    }

    Spacer(Modifier.height(20.dp))
    // The issue-details toggle.
    ListGroup(
        rows =
            listOf<@Composable () -> Unit>({
                // This is the only row in the group. Its toggle reads and writes form.technical,
                // which is one of the remember keys, so flipping it immediately changes the
                // previewed body.
                ListRow(
                    title = stringResource(R.string.feedback_tech_title),
                    supporting = stringResource(R.string.feedback_tech_detail),
                    icon = OromoIcons.bugReport,
                    trailing = Trailing.Toggle(form.technical, { form.technical = it }),
                )
            }),
    )

    // -- The show-what-will-be-sent preview (a low-emphasis text button + the mono panel).
    OromoButton(
        text = if (form.previewOpen) stringResource(R.string.feedback_preview_hide) else stringResource(R.string.feedback_preview_show),
        onClick = { form.previewOpen = !form.previewOpen },
        kind = ButtonKind.TEXT,
        icon = if (form.previewOpen) {
            OromoIcons.expandLess
        } else {
            OromoIcons.expandMore
        },
        modifier = Modifier.padding(start = 4.dp, top = 4.dp),
    )
    // The panel shows previewText applied to the body of the same remembered item that send passes
    // to onSend.
    if (form.previewOpen) {
        MonoBox(
            text = previewText(item.body),
            modifier = Modifier.padding(horizontal = 16.dp),
        )
    }

    // -- Notices, the Send CTA, and the hint (form-footer).
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Only the two retryable failure statuses show a notice. Because send sets SENDING first,
        // a retry hides the previous notice until a new outcome arrives.
        when (form.status) {
            FeedbackStatus.RATE_LIMITED -> Notice(stringResource(R.string.feedback_rate_limited), CardTone.WARN)
            FeedbackStatus.FAILED -> Notice(stringResource(R.string.feedback_failed), CardTone.ERROR)
            else -> Unit
        }
        // The label reflects SENDING, while enabled comes from canSend alone, so the button's
        // disabled state depends entirely on how FeedbackForm defines canSend.
        OromoButton(
            text = if (form.status == FeedbackStatus.SENDING) stringResource(R.string.feedback_sending) else stringResource(R.string.feedback_send),
            onClick = ::send,
            large = true,
            enabled = form.canSend,
        )
        // isBlank treats a whitespace-only message as empty, so typing only spaces still shows the
        // hint. The hint is hidden during SENDING so it does not flash while a request is in
        // flight.
        if (form.status != FeedbackStatus.SENDING && (form.reason == null || form.message.isBlank())) {
            Text(
                text = stringResource(R.string.feedback_need),
                style = OromoType.caption.copy(fontWeight = FontWeight.Normal),
                color = c.inkMuted,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/** A live-region notice card (the rate-limit / failure line). */
@Composable
private fun Notice(text: String, tone: CardTone) {
    // The polite live region makes accessibility services announce the text when the card appears,
    // without interrupting speech already in progress.
    OromoCard(tone = tone, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite }) {
        Text(text, style = OromoType.body)
    }
}

/** A single-line or multi-line text input in the [FieldFrame] shell (label, focus state,
 * help line), built on [BasicTextField] with an optional placeholder. */
@Composable
private fun TextBox(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    singleLine: Boolean,
    placeholder: String? = null,
    help: String? = null,
) {
    val c = LocalOromoColors.current
    // This local focus flag exists only to feed FieldFrame's focused styling. It is set from
    // onFocusChanged on the inner text field and is not saved.
    var focused by remember { mutableStateOf(false) }
    FieldFrame(
        label = label,
        focused = focused,
        help = help,
        ground = c.surface,
    ) {
        Box(Modifier) {
            // The Box stacks its children, and the placeholder is drawn first so the text field
            // sits above it. The placeholder disappears as soon as the value holds at least one
            // character.
            if (value.isEmpty() && placeholder != null) {
                Text(
                    placeholder,
                    style = OromoType.bodyLg,
                    color = c.inkMuted,
                )
            }
            // minLines is 4 for the multi-line message, so the empty field already reserves four
            // lines of height. The single-line contact field keeps one.
            BasicTextField(
                value = value,
                onValueChange = onChange,
                singleLine = singleLine,
                minLines = if (singleLine) 1 else 4,
                textStyle = OromoType.bodyLg.copy(color = c.ink),
                cursorBrush = SolidColor(c.accent),
                keyboardOptions = if (singleLine) {
                    // The contact field turns off capitalization and autocorrect so typed
                    // addresses or handles are kept exactly as entered.
                    KeyboardOptions(
                        capitalization = KeyboardCapitalization.None,
                        autoCorrectEnabled = false,
                        imeAction = ImeAction.Done,
                    )
                } else {
                    // The multi-line message uses sentence capitalization and keeps the keyboard's
                    // default correction behaviour.
                    KeyboardOptions(capitalization = KeyboardCapitalization.Sentences)
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .onFocusChanged { focused = it.isFocused }
                    .semantics { contentDescription = label },
            )
        }
    }
}

/** The sent (and queued) state: a live-region confirmation with a check icon, title,
 * line, the "will send when online" note (QUEUED only), and the Done button. */
@Composable
private fun FeedbackDone(
    queued: Boolean,
    onDone: () -> Unit,
) {
    val c = LocalOromoColors.current
    // The polite live region on the whole column makes screen readers announce the confirmation as
    // soon as it replaces the form.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 40.dp)
            .semantics { liveRegion = LiveRegionMode.Polite },
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // A tonal check in a circle.
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier
                .size(72.dp)
                .clip(CircleShape)
                .background(c.accentSoft),
        ) {
            // The icon is decorative: the title and body text below carry the meaning, so it has
            // no content description.
            Icon(
                OromoIcons.checkCircle,
                contentDescription = null,
                modifier = Modifier.size(36.dp),
                tint = c.onAccentSoft,
            )
        }
        // Marking the title as a heading lets accessibility users jump to it directly.
        Text(
            text = stringResource(R.string.feedback_sent_title),
            style = OromoType.titleLg,
            color = c.ink,
            textAlign = TextAlign.Center,
            modifier = Modifier.semantics { heading() },
        )
        Text(
            text = stringResource(R.string.feedback_sent_body),
            style = OromoType.bodyLg,
            color = c.inkMuted,
            textAlign = TextAlign.Center,
        )
        // The extra note appears only when the send was queued rather than delivered. SENT shows
        // the same title and body without it.
        if (queued) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Icon(
                    OromoIcons.schedule,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = c.inkMuted,
                )
                Text(
                    text = stringResource(R.string.feedback_queued),
                    style = OromoType.body,
                    color = c.inkMuted,
                )
            }
        }
        Spacer(Modifier.height(12.dp))
        // onDone is the screen's onBack, so Done leaves the screen the same way the back action
        // does.
        OromoButton(
            text = stringResource(R.string.feedback_done),
            onClick = onDone,
            large = true,
        )
    }
}

/**
 * This function is composable only because stringResource needs composition. The exhaustive when
 * means a new FeedbackReason entry fails compilation until it has a label.
 */
@Composable
private fun reasonLabel(reason: FeedbackReason): String =
    stringResource(
        when (reason) {
            FeedbackReason.BUG -> R.string.feedback_reason_bug
            FeedbackReason.FALSE_ALARM -> R.string.feedback_reason_false_alarm
            FeedbackReason.MISSED_MISTAKE -> R.string.feedback_reason_missed_mistake
            FeedbackReason.BAD_SUGGESTION -> R.string.feedback_reason_bad_suggestion
            FeedbackReason.IDEA -> R.string.feedback_reason_idea
            FeedbackReason.OTHER -> R.string.feedback_reason_other
        },
    )

/** The saveable factory for [FeedbackForm]. */
@Composable
fun rememberFeedbackForm(): FeedbackForm = rememberSaveable(saver = FeedbackForm.Saver) { FeedbackForm() }
