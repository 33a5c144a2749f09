/*
 * Renders the account settings screen from an AuthState and the caller's flags, without changing
 * authentication itself: every action leaves through a callback. AccountScreen sorts the state
 * into signed-in, refreshing, error and other cases, and picks which header text, cards and
 * buttons appear for each. Its only own state is the saveable confirmDelete flag. The delete row
 * sets it, and it gates the confirmation dialog drawn after the DetailList. initialsOf turns the
 * email into the avatar letters.
 */
package org.cyretia.android.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.cyretia.android.R
import org.cyretia.android.auth.AuthState
import org.cyretia.android.policy.Usage
import org.cyretia.android.ui.UsageCard
import org.cyretia.android.ui.components.Avatar
import org.cyretia.android.ui.components.ButtonKind
import org.cyretia.android.ui.components.CardTone
import org.cyretia.android.ui.components.ListGroup
import org.cyretia.android.ui.components.ListRow
import org.cyretia.android.ui.components.OromoButton
import org.cyretia.android.ui.components.OromoCard
import org.cyretia.android.ui.components.OromoDialog
import org.cyretia.android.ui.components.Tone
import org.cyretia.android.ui.components.Trailing
import org.cyretia.android.ui.signInErrorMessage
import org.cyretia.android.ui.theme.LocalOromoColors
import org.cyretia.android.ui.theme.OromoIcons
import org.cyretia.android.ui.theme.OromoType

/**
 * "Account": a centred avatar with the signed-in email beneath it, an inline
 * sign-in-error card (when a sign-in failed), the usage allowance, an expiry caution
 * with a renew action, a signed-out explainer with the Google sign-in, a reinstall note,
 * and a destructive "Delete my account" row that confirms via a dialog; plus a
 * "Sign out" outline button pinned at the bottom.
 *
 * The avatar and email come from the signed-in identity ([AuthState.SignedIn]); when
 * signed out, the email is the signed-out placeholder.
 */
@Composable
fun AccountScreen(
    account: AuthState,
    /** Disables the actions while true. */
    busy: Boolean,
    /** Shows the renew caution on the signed-in view. */
    expiresSoon: Boolean,
    onSignIn: () -> Unit,
    onSignOut: () -> Unit,
    /** Invoked once the deletion is confirmed. */
    onDelete: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    /** Allowance counter, rendered on the signed-in view; null hides it. */
    usage: Usage? = null,
) {
    val c = LocalOromoColors.current
    // signedIn is non-null only for AuthState.SignedIn, and every signed-in-only section tests it.
    // So Refreshing and Error both fall into the signed-out branches below, apart from the header
    // text and subtitle.
    val signedIn = account as? AuthState.SignedIn
    // Confirm-first step before the account deletion.
    var confirmDelete by rememberSaveable { mutableStateOf(false) }
    DetailList(
        title = stringResource(R.string.account_title),
        onBack = onBack,
        modifier = modifier,
        // Sign out rests at the foot of the screen.
        stickyBottom = {
            if (signedIn != null) {
                // align(Alignment.BottomCenter) relies on the box scope that the stickyBottom slot
                // provides. The button exists only while signed in and is disabled while busy.
                OromoButton(
                    text = stringResource(R.string.sign_out),
                    onClick = onSignOut,
                    modifier = Modifier.align(Alignment.BottomCenter).padding(24.dp),
                    kind = ButtonKind.OUTLINE,
                    enabled = !busy,
                )
            }
        },
    ) {
        // ── Centred identity header: avatar over the email. Signed out reuses the
        // same slot with the signed-out state. ──
        Column(
            Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // initialsOf gives null when signed out, when the email is missing, or when no part of
            // it starts with a letter, so Avatar must cope with null initials.
            Avatar(initials = initialsOf(signedIn?.email), size = 64.dp)
            Spacer(Modifier.height(8.dp))
            // Picks the heading text. Signed in with an email shows the email. Signed in without
            // one, or Refreshing, shows the unknown-signed-in string. Any other state, Error
            // included, shows the anonymous string.
            val heading = when {
                signedIn != null -> signedIn.email ?: stringResource(R.string.account_state_signed_in_unknown)
                account == AuthState.Refreshing -> stringResource(R.string.account_state_signed_in_unknown)
                else -> stringResource(R.string.account_state_anonymous)
            }
            // The heading() semantics let accessibility services treat the email or state line as
            // a heading.
            Text(
                text = heading,
                style = OromoType.titleLg.copy(fontSize = 20.sp, lineHeight = 28.sp),
                color = c.ink,
                textAlign = TextAlign.Center,
                modifier = Modifier.semantics { heading() },
            )
            // Uses the same test as the heading's Refreshing case, so a refresh in progress still
            // reads as signed in.
            if (signedIn != null || account == AuthState.Refreshing) {
                Text(stringResource(R.string.set_account_signed_in), style = OromoType.body, color = c.inkMuted)
            }
        }

        // ── Inset sections ──
        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            // A failed sign-in is shown inline, announced when it lands.
            if (account is AuthState.Error) {
                val ctx = LocalContext.current
                // Resolves the error's reasonKey to text through the app resources. The polite
                // live region below makes screen readers announce it when it appears, without
                // cutting off current speech.
                val msg = signInErrorMessage(ctx.resources, account.reasonKey)
                OromoCard(tone = CardTone.ERROR) {
                    Text(
                        msg,
                        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                        style = OromoType.body,
                        color = c.errorText,
                    )
                }
            }
            // Allowance, shown on the signed-in view when known.
            if (signedIn != null && usage != null) UsageCard(usage, stringResource(R.string.usage_allowance))
            // Expiry caution with a renew action.
            if (signedIn != null && expiresSoon) {
                // Renew reuses onSignIn, the same callback as the signed-out Google button. It is
                // disabled while busy, like the other actions.
                OromoCard(tone = CardTone.WARN) {
                    Text(stringResource(R.string.account_expires_soon), style = OromoType.body)
                    OromoButton(stringResource(R.string.account_renew), onSignIn, kind = ButtonKind.TONAL, enabled = !busy)
                }
            }
            if (signedIn == null) {
                // ── Signed-out: a gentle explainer + the primary Google sign-in. ──
                Text(stringResource(R.string.account_explain), style = OromoType.body, color = c.inkMuted)
                // Label and enabled state share one condition. With busy false and Refreshing, the
                // button shows the collecting-credential label and is disabled. With busy false
                // and Error, it shows the Google label and is enabled, so the user can retry.
                OromoButton(
                    text = stringResource(
                        if (!busy && account != AuthState.Refreshing) R.string.sign_in_google
                        else R.string.sign_in_collecting_credential,
                    ),
                    onClick = onSignIn,
                    kind = ButtonKind.GOOGLE,
                    large = true,
                    enabled = !busy && account != AuthState.Refreshing,
                )
            }
            // ── Reinstall note on an accent card, shown signed in and signed out. ──
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(20.dp))
                    .background(c.accentSoft)
                    .padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // A null contentDescription marks the lock icon as decorative; the note text next
                // to it carries the meaning.
                Icon(OromoIcons.lock, contentDescription = null, Modifier.size(20.dp), tint = c.onAccentSoft)
                Text(stringResource(R.string.account_reinstall_note), style = OromoType.body, color = c.onAccentSoft)
            }
        }
        if (signedIn != null) {
            // ── "Delete my account": destructive, confirmed first. ──
            ListGroup(
                Modifier.padding(top = 16.dp),
                rows = listOf<@Composable () -> Unit>({
                    // Tapping the row only sets confirmDelete; onDelete is reached solely through
                    // the dialog's confirm button. While busy, onClick is passed as null instead
                    // of a lambda.
                    ListRow(
                        title = stringResource(R.string.account_delete),
                        icon = OromoIcons.delete,
                        tone = Tone.RED,
                        trailing = Trailing.Chevron,
                        onClick = if (busy) null else ({ confirmDelete = true }),
                    )
                }),
            )
        }
        // Adds 96 dp of blank space after the last section, which comes after the delete row when
        // signed in.
        Spacer(Modifier.height(96.dp))
    }

    // Delete confirmation.
    if (confirmDelete && signedIn != null) {
        // Both dialog buttons sit in the buttons slot, and the content slot is left empty.
        // Cancel and outside dismissal both clear the flag. Confirm clears the flag before calling
        // onDelete, so the dialog closes on the next composition. The dialog also hides whenever
        // the account is not SignedIn, even if the saved flag is still true.
        OromoDialog(
            onDismiss = { confirmDelete = false },
            title = stringResource(R.string.account_delete_title),
            buttons = {
                OromoButton(stringResource(R.string.set_cancel), { confirmDelete = false }, kind = ButtonKind.TEXT)
                OromoButton(
                    stringResource(R.string.account_delete_confirm),
                    { confirmDelete = false; onDelete() },
                    kind = ButtonKind.TEXT,
                    color = c.errorText,
                )
            },
            icon = OromoIcons.delete,
            body = stringResource(R.string.account_delete_body),
        ) {}
    }

}

/** The signed-in account's avatar as the leading tile of its Settings row, sized like a row icon. */
@Composable
fun AccountAvatar(account: AuthState.SignedIn) {
    Avatar(initials = initialsOf(account.email), size = 40.dp)
}

/** Initials for the avatar from the email's local part, e.g. "first.last@…" → "FL". */
fun initialsOf(email: String?): String? {
    // Example: "first.last@mail" gives the local part "first.last", which splits into "first" and
    // "last" and yields "FL". "_tom-2x@mail" splits into "", "tom" and "2x". Only "tom" starts
    // with a letter, so the result is "T".
    if (email == null) return null
    // A blank local part, as in "@mail", returns null. An email with no '@' keeps the whole string
    // as the local part, because substringBefore returns the input when the delimiter is missing.
    val local = email.substringBefore('@').takeIf { it.isNotBlank() } ?: return null
    return local.split('.', '_', '-')
        .filter { it.firstOrNull()?.isLetter() == true }
        .take(2)
        .joinToString("") { it.first().uppercase() }
        .ifEmpty { null }
}
