/*
 * Composes the update flow: a gate that replaces the whole app with a required-update screen while
 * the stored remote config reports an update window, an optional sheet offering a release, and
 * that required screen itself. The sheet and the screen both take an UpdateState and UpdateActions
 * and branch on the state to pick their status line and buttons. They share UpdateStatus,
 * offerLine and Busy, so wording and progress look the same in both. The gate re-reads the config
 * whenever the "remote.at" preference changes and watches a ticking clock against the deadline.
 * errorText maps each UpdateError to the message resource that UpdateStatus shows.
 */
package org.cyretia.android.ui

import android.content.Context
import android.content.SharedPreferences
import android.text.format.Formatter
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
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
import org.cyretia.android.R
import org.cyretia.android.net.RemoteConfig
import org.cyretia.android.ui.badge.motionEnabled
import org.cyretia.android.ui.components.ButtonKind
import org.cyretia.android.ui.components.OromoButton
import org.cyretia.android.ui.components.OromoSheet
import org.cyretia.android.ui.components.SheetHeader
import org.cyretia.android.ui.components.UsageMeter
import org.cyretia.android.ui.settings.rememberNow
import org.cyretia.android.ui.settings.rememberPref
import org.cyretia.android.ui.theme.LocalOromoColors
import org.cyretia.android.ui.theme.OromoIcons
import org.cyretia.android.ui.theme.OromoType
import org.cyretia.android.update.UpdateError
import org.cyretia.android.update.UpdateState

/** Android's short, user-visible file size, e.g. "5.4 MB". */
private fun Context.bytes(n: Long): String = Formatter.formatShortFileSize(this, n)

/**
 * The mandatory full-screen cover, shown instead of the rest of the app while the stored remote
 * config demands an update. [content] is not composed at all while the gate is up.
 */
@Composable
fun UpdateGate(
  prefs: SharedPreferences,
  now: () -> Long = System::currentTimeMillis,
  required: @Composable () -> Unit,
  content: @Composable () -> Unit,
) {
  // Re-read when the stored refresh time changes.
  val at = rememberPref(prefs, "remote.at") { p -> p.getLong("remote.at", 0L) }
  // Computed only when at changes, using now() at that moment. A null result from updateUntil
  // becomes 0L, and that value is handed to rememberNow as its untilMs argument.
  val until = remember(at) { RemoteConfig.updateUntil(prefs, now()) ?: 0L }
  // Ticks towards the deadline so the gate drops off once its window runs out.
  val current = rememberNow(until, now)
  // Keyed on both at and current. A fresh config refresh re-checks the lock even before the clock
  // ticks, and each tick re-asks updateUntil with the new time. The gate is up exactly while that
  // call returns a non-null value.
  val locked = remember(at, current) { RemoteConfig.updateUntil(prefs, current) != null }

  // Only one branch is in the composition at a time. Raising the gate therefore drops content and
  // everything it remembered, and lowering it composes content from scratch.
  if (locked) required() else content()
}

/**
 * The consent sheet offering a newer release, with its progress and the actions for each state.
 */
@Composable
fun UpdateSheet(
  version: String,
  size: Long?,
  state: UpdateState,
  actions: UpdateActions,
  onDismiss: () -> Unit,
) {
  // OromoSheet supplies close. The Later buttons call it directly, while Cancel first calls
  // actions.onCancel and then close, inside a lambda remembered on actions and close so
  // recomposition keeps the same instance.
  OromoSheet(onDismiss = onDismiss) { close ->
    SheetHeader(
      title = stringResource(R.string.update_sheet_title),
      body = offerLine(version, size),
    )

    // Progress and a failure read from where the button is, so the wait is not disconnected from
    // the control that started it.
    Column(
      modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp),
      verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      // The status sits above the buttons and draws nothing for Idle.
      UpdateStatus(state = state)
    }

    Row(
      modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 16.dp, end = 16.dp),
      horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // The when covers every UpdateState, so adding a state forces a decision here about which
      // buttons it gets.
      when (state) {
        // No button is offered while installing, so only the sheet's own dismissal remains.
        UpdateState.Installing -> Unit
        is UpdateState.Downloading,
        UpdateState.Verifying,
        ->
          OromoButton(
            text = stringResource(R.string.set_cancel),
            onClick = remember(actions, close) { { actions.onCancel(); close() } },
            kind = ButtonKind.TEXT,
          )
        // Later only closes the sheet. The primary button calls onAllow and leaves the sheet open,
        // so the state can move on in place.
        UpdateState.NeedsPermission -> {
          OromoButton(
            text = stringResource(R.string.update_later),
            onClick = close,
            kind = ButtonKind.TEXT,
          )
          OromoButton(
            text = stringResource(R.string.update_permission_open),
            onClick = actions.onAllow,
          )
        }
        is UpdateState.Failed -> {
          // Failed has the same Later and primary pair as Idle, but with retry wording.
          OromoButton(
            text = stringResource(R.string.update_later),
            onClick = close,
            kind = ButtonKind.TEXT,
          )
          // Retry calls the same onUpdate as Update now, so a retry restarts the flow through the
          // ordinary entry point.
          OromoButton(
            text = stringResource(R.string.update_retry),
            onClick = actions.onUpdate,
          )
        }
        UpdateState.Idle -> {
          // Idle is the initial offer: postpone, or start the download.
          OromoButton(
            text = stringResource(R.string.update_later),
            onClick = close,
            kind = ButtonKind.TEXT,
          )
          OromoButton(
            text = stringResource(R.string.update_now),
            onClick = actions.onUpdate,
          )
        }
      }
    }
  }
}

/**
 * The full screen shown while an update is required: the installed version, the offered one if
 * known, the current update status and the action for it.
 */
@Composable
fun UpdateRequiredScreen(
  installed: String,
  version: String?,
  size: Long?,
  state: UpdateState,
  actions: UpdateActions,
) {
  // Theme colors come from the composition local provided by the app theme.
  val colors = LocalOromoColors.current

  Column(
    modifier = Modifier
      .fillMaxSize()
      .background(colors.surface)
      .statusBarsPadding()
      .navigationBarsPadding()
      // The message and the buttons must both be reachable at the largest text size, so the
      // column scrolls rather than clipping the action.
      .verticalScroll(rememberScrollState())
      .padding(horizontal = 24.dp, vertical = 32.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
    verticalArrangement = Arrangement.Top,
  ) {
    // The fixed top spacing and the other spacers give the screen its vertical rhythm. The column
    // is top-arranged, so this spacing is not centered.
    Spacer(Modifier.height(40.dp))

    // An 88dp circle holding a 40dp icon.
    Box(
      modifier = Modifier
        .size(88.dp)
        .clip(CircleShape)
        .background(colors.secondarySoft),
      contentAlignment = Alignment.Center,
    ) {
      // A null contentDescription marks the icon as decorative, so accessibility services skip it
      // and read the headline instead.
      Icon(
        imageVector = OromoIcons.Download,
        contentDescription = null,
        modifier = Modifier.size(40.dp),
        tint = colors.onSecondarySoft,
      )
    }

    Spacer(Modifier.height(24.dp))

    // The heading semantics lets screen-reader users jump straight to this title.
    Text(
      text = stringResource(R.string.update_required_title),
      style = OromoType.headline,
      color = colors.ink,
      textAlign = TextAlign.Center,
      modifier = Modifier.semantics { heading() },
    )
    Spacer(Modifier.height(8.dp))
    Text(
      text = stringResource(R.string.update_required_body),
      style = OromoType.bodyLg,
      color = colors.inkMuted,
      textAlign = TextAlign.Center,
    )
    Spacer(Modifier.height(8.dp))
    // Both versions are shown: the installed one and, when known, the offered one.
    Text(
      text = stringResource(R.string.update_required_have, installed),
      style = OromoType.caption,
      color = colors.inkMuted,
      textAlign = TextAlign.Center,
    )
    // The offered version is often unknown on this screen. In that case only the installed version
    // appears.
    if (version != null) {
      Spacer(Modifier.height(2.dp))
      Text(
        text = offerLine(version, size),
        style = OromoType.caption,
        color = colors.inkMuted,
        textAlign = TextAlign.Center,
      )
    }

    // A larger gap separates the explanation from the status and action block.
    Spacer(Modifier.height(32.dp))

    // Status and the one action for the current state: cancel, open settings, retry or update.
    Column(
      modifier = Modifier.fillMaxWidth(),
      verticalArrangement = Arrangement.spacedBy(12.dp),
      horizontalAlignment = Alignment.Start,
    ) {
      // UpdateStatus draws nothing for Idle anyway. Skipping the call keeps Idle showing just the
      // button.
      if (state != UpdateState.Idle) UpdateStatus(state = state, centered = true)
      // There is one action per state and no Later, because the screen cannot be dismissed. Unlike
      // the sheet, Cancel here only calls onCancel, since there is nothing to close.
      when (state) {
        is UpdateState.Downloading,
        UpdateState.Verifying,
        ->
          OromoButton(
            text = stringResource(R.string.set_cancel),
            onClick = actions.onCancel,
            kind = ButtonKind.TEXT,
            large = true,
          )
        // Installing offers no action, leaving only the status and its busy bar.
        UpdateState.Installing -> Unit
        // The permission step opens the system setting through onAllow. Afterwards the state is
        // expected to change from outside.
        UpdateState.NeedsPermission ->
          OromoButton(
            text = stringResource(R.string.update_permission_open),
            onClick = actions.onAllow,
            large = true,
          )
        is UpdateState.Failed ->
          OromoButton(
            text = stringResource(R.string.update_retry),
            onClick = actions.onUpdate,
            large = true,
          )
        // Only the idle action carries the download icon, which matches the large icon above.
        UpdateState.Idle ->
          OromoButton(
            text = stringResource(R.string.update_now),
            onClick = actions.onUpdate,
            icon = OromoIcons.Download,
            large = true,
          )
      }
    }
  }
}

/**
 * Composable because it reads string resources and LocalContext. With a size it uses the sized
 * template, filling in the version and the short size from Context.bytes; without one it falls
 * back to the version-only template.
 */
@Composable
private fun offerLine(version: String, size: Long?): String =
  if (size != null) {
    stringResource(R.string.update_sheet_body_size, version, LocalContext.current.bytes(size))
  } else {
    stringResource(R.string.update_sheet_body, version)
  }

/**
 * The ColumnScope receiver limits callers to columns, whose spacing places the text and bar.
 * centered switches only the text alignment, from Start to Center.
 */
@Composable
private fun ColumnScope.UpdateStatus(state: UpdateState, centered: Boolean = false) {
  val colors = LocalOromoColors.current
  val context = LocalContext.current
  val textAlign = if (centered) TextAlign.Center else TextAlign.Start
  val modifier = Modifier.fillMaxWidth()

  // A status line per state, with a progress indicator under the busy ones.
  when (state) {
    // Idle has no status line, so nothing is emitted.
    UpdateState.Idle -> Unit
    is UpdateState.Downloading -> {
      // Copied to a local so the null checks below smart-cast it to Long.
      val total = state.total
      Text(
        text = if (total != null) {
          stringResource(
            R.string.update_downloading,
            context.bytes(state.read),
            context.bytes(total),
          )
        } else {
          // No content-length: say what is known rather than print a wrong denominator.
          stringResource(R.string.update_downloading_unknown, context.bytes(state.read))
        },
        style = OromoType.body,
        color = colors.ink,
        textAlign = textAlign,
        modifier = modifier,
      )
      if (total != null) {
        // The fraction is bytes read over the total. For example, 2,500,000 of 10,000,000 gives
        // 0.25.
        UsageMeter(fraction = state.read.toFloat() / total.toFloat())
      } else {
        // No total, so no fraction. An indeterminate bar still shows that something is happening,
        // without inventing a percentage.
        Busy()
      }
    }
    // Verifying and Installing share a layout: a line of text over an indeterminate bar.
    UpdateState.Verifying -> {
      Text(
        text = stringResource(R.string.update_verifying),
        style = OromoType.body,
        color = colors.ink,
        textAlign = textAlign,
        modifier = modifier,
      )
      Busy()
    }
    // Same as Verifying but with install wording. The action lists above give this state no
    // button.
    UpdateState.Installing -> {
      Text(
        text = stringResource(R.string.update_installing),
        style = OromoType.body,
        color = colors.ink,
        textAlign = textAlign,
        modifier = modifier,
      )
      Busy()
    }
    // The polite live region makes screen readers announce the message when it appears, without
    // cutting off current speech.
    UpdateState.NeedsPermission ->
      Text(
        text = stringResource(R.string.update_permission),
        style = OromoType.bodyLg,
        color = colors.ink,
        textAlign = textAlign,
        modifier = modifier.semantics { liveRegion = LiveRegionMode.Polite },
      )
    is UpdateState.Failed ->
      Text(
        text = stringResource(errorText(state.error)),
        style = OromoType.bodyLg,
        color = colors.errorText,
        textAlign = textAlign,
        modifier = modifier.semantics { liveRegion = LiveRegionMode.Polite },
      )
  }
}

/** An indeterminate bar for work with no measurable progress; with motion off it shows a full
 *  [UsageMeter] instead. */
@Composable
private fun Busy() {
  // Colors are read before the motion check but used only by the animated bar.
  val colors = LocalOromoColors.current
  // With motion off, a full static meter replaces the animation. The early return keeps the
  // indicator out of the composition.
  if (!motionEnabled()) {
    UsageMeter(fraction = 1f)
    return
  }
  // The bar is clipped to a pill shape and is 8dp tall.
  LinearProgressIndicator(
    modifier = Modifier.fillMaxWidth().height(8.dp).clip(CircleShape),
    color = colors.accent,
    trackColor = colors.surfaceContainerHigh,
  )
}

/** The message resource for each reason an update fails. */
fun errorText(error: UpdateError): Int = when (error) {
  // The when covers every UpdateError value, so a new value will not compile until it gets a
  // message here.
  UpdateError.CONNECTION -> R.string.update_err_connection
  UpdateError.SERVER -> R.string.update_err_server
  UpdateError.DAMAGED -> R.string.update_err_damaged
  UpdateError.WRONG_FILE -> R.string.update_err_wrong
  UpdateError.STORAGE -> R.string.update_err_storage
  UpdateError.INSTALL -> R.string.update_err_install
}
