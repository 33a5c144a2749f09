/*
 * Compose container widgets: a bottom sheet, a dialog, a snackbar, a FAB, a chip, a search field
 * and an outlined field frame. Each one reads the palette from LocalOromoColors when it composes
 * and passes those colours into Material3 or foundation primitives. None of them holds state of
 * its own beyond what Compose remembers. OromoSheet keeps a sheet state and a coroutine scope so
 * that its close lambda can animate the sheet out before telling the caller. SearchField and
 * FieldFrame only draw values owned by the caller, such as text, focus and error.
 */
package org.cyretia.android.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.launch
import org.cyretia.android.ui.theme.LocalOromoColors
import org.cyretia.android.ui.theme.OromoDims
import org.cyretia.android.ui.theme.OromoIcons
import org.cyretia.android.ui.theme.OromoType

/**
 * The surface & container components — the modal sheet, the dialog, the snackbar,
 * the extended FAB, the filter chip, the search field and the labelled field frame.
 * Every one is drawn from the active [LocalOromoColors] palette and typed on
 * [OromoType].
 */

/**
 * The app's modal bottom sheet.
 *
 * The Material 3 sheet frame (scrim, skip-partially-expanded, drag, dismiss) is left
 * to Material; only the chrome is owned here:
 *  - top corners of `radiusSheet`;
 *  - `Modifier.statusBarsPadding()` plus a 56dp top gap so the sheet never reaches
 *    the status bar;
 *  - the scrim colour from the palette;
 *  - a 32×4dp drag handle in the palette's outline colour, centred on a 24dp band;
 *  - [scroll]: when on, the body scrolls vertically;
 *  - an 8dp bottom gap under the body.
 *
 * [content] is the sheet's body: a column scope handed a `close` lambda that hides
 * the sheet before signalling [onDismiss].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OromoSheet(
    onDismiss: () -> Unit,
    scroll: Boolean = true,
    content: @Composable ColumnScope.(close: () -> Unit) -> Unit,
) {
    val c = LocalOromoColors.current
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()
    // Keyed on onDismiss as well, so a caller that recomposes with a new callback gets a close
    // lambda that calls the new one rather than a stale copy.
    val close = remember(sheetState, scope, onDismiss) {
        {
            // onDismiss runs only after the hide job ends, whether it finished or was cancelled,
            // so the caller's state change that removes the sheet comes after the slide-out
            // animation.
            scope.launch { sheetState.hide() }.invokeOnCompletion { onDismiss() }
            // Without this trailing Unit the lambda would return the DisposableHandle from
            // invokeOnCompletion and would not fit the body's `close: () -> Unit` parameter.
            Unit
        }
    }
    // Material's own dismiss paths (scrim tap, back, dragging down) call onDismiss directly. Only
    // closes started from the body go through close.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(
            topStart = OromoDims.radiusSheet,
            topEnd = OromoDims.radiusSheet,
        ),
        containerColor = c.surfaceRaised,
        contentColor = c.ink,
        tonalElevation = 0.dp,
        scrimColor = c.scrim,
        modifier = Modifier.statusBarsPadding().padding(top = 56.dp),
        dragHandle = {
            Box(
                Modifier.fillMaxWidth().height(24.dp),
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    Modifier
                        .size(width = 32.dp, height = 4.dp)
                        .clip(CircleShape)
                        .background(c.outline),
                )
            }
        },
    ) {
        // Set scroll to false for bodies that scroll themselves, such as a lazy list, which cannot
        // be measured inside verticalScroll.
        val scrollModifier = if (scroll) {
            Modifier.verticalScroll(rememberScrollState())
        } else {
            Modifier
        }
        // The padding comes after verticalScroll, so the 8dp gap sits inside the scrolled content
        // and appears only at the end of the scroll.
        Column(scrollModifier.padding(bottom = 8.dp)) {
            content(close)
        }
    }
}

/**
 * A modal dialog built on Compose `Dialog`, with the palette read explicitly from
 * [LocalOromoColors.current] and the content colour set to `ink`.
 *
 * Shows an optional [icon], the [title], an optional [body], the custom [content]
 * and the [buttons] row.
 */
@Composable
fun OromoDialog(
    onDismiss: () -> Unit,
    title: String,
    buttons: @Composable () -> Unit,
    icon: ImageVector? = null,
    body: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val c = LocalOromoColors.current
    // With usePlatformDefaultWidth off, the platform sets no width for the window, so the card's
    // width comes from its own content.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        CompositionLocalProvider(LocalContentColor provides c.ink) {
            // The shadow comes before the clip so it is drawn outside the clipped card. Both use
            // the same shape, so their corners line up.
            Column(
                Modifier
                    .shadow(elevation = 6.dp, shape = RoundedCornerShape(OromoDims.radiusLg))
                    .clip(RoundedCornerShape(OromoDims.radiusLg))
                    .background(c.surfaceRaised)
                    .padding(24.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The icon has no content description. It is decoration, and the title carries the
                // meaning.
                if (icon != null) {
                    Icon(
                        icon,
                        null,
                        tint = c.accent,
                        modifier = Modifier.size(28.dp),
                    )
                    Spacer(Modifier.height(8.dp))
                }
                Text(title, style = OromoType.title)
                if (body != null) {
                    Spacer(Modifier.height(8.dp))
                    Text(body, style = OromoType.body)
                }
                // These spacers are always added, even when content is empty. An empty body and
                // empty content leave 16dp between the title and the buttons: 8dp plus 8dp.
                Spacer(Modifier.height(8.dp))
                content()
                Spacer(Modifier.height(8.dp))
                buttons()
            }
        }
    }
}

/**
 * A dark toast — inverse surface, inverse text, announced politely to accessibility
 * services through a live region. An optional [action] shows as a bold text button
 * that calls [onAction]. Corners read `radiusSm`.
 */
@Composable
fun OromoSnackbar(
    text: String,
    modifier: Modifier = Modifier,
    action: String? = null,
    onAction: () -> Unit = {},
) {
    val c = LocalOromoColors.current
    // The caller's modifier comes first, so any outer padding it adds sits outside the shadow and
    // the live-region node. The end padding is only 4dp because the TextButton brings its own
    // inner padding.
    Row(
        modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .semantics { liveRegion = LiveRegionMode.Polite }
            .shadow(elevation = 3.dp, shape = RoundedCornerShape(OromoDims.radiusSm))
            .clip(RoundedCornerShape(OromoDims.radiusSm))
            .background(c.inverse)
            .padding(start = 16.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets long text wrap within the space that is left instead of pushing the
        // action button off the row. With 14dp above and below, one line of text sits inside the
        // 48dp minimum height.
        Text(
            text,
            style = OromoType.body,
            color = c.onInverse,
            modifier = Modifier
                .weight(1f)
                .padding(vertical = 14.dp),
        )
        // With no action, the row holds only the text, and the 16dp start padding is not matched
        // on the right.
        if (action != null) {
            TextButton(onClick = onAction) {
                Text(
                    action,
                    style = OromoType.label,
                    fontWeight = FontWeight.Bold,
                    color = c.onInverse,
                )
            }
        }
    }
}

/**
 * The app's extended FAB: an `accentSoft` face with `onAccentSoft` content and
 * 16dp rounded corners.
 */
@Composable
fun OromoFab(
    text: String,
    icon: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = LocalOromoColors.current
    // The icon has no content description because the text label already names the button. The
    // label is enlarged to 15sp from the shared label style.
    ExtendedFloatingActionButton(
        onClick = onClick,
        shape = RoundedCornerShape(16.dp),
        containerColor = c.accentSoft,
        contentColor = c.onAccentSoft,
        icon = { Icon(icon, contentDescription = null) },
        text = { Text(text, style = OromoType.label.copy(fontSize = 15.sp)) },
        modifier = modifier,
    )
}

/**
 * A filter chip built on M3 [FilterChip].
 *
 * - **selected:** `accentSoft` ground with `onAccentSoft` label and a leading check glyph.
 * - **unselected:** `ink` label inside an `outline` border.
 */
@Composable
fun OromoChip(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = LocalOromoColors.current
    val chipShape = RoundedCornerShape(8.dp)

    // The check glyph shows only while selected.
    val checkIcon: (@Composable () -> Unit)? = if (selected) {
        { Icon(OromoIcons.check, contentDescription = null) }
    } else {
        null
    }

    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(text, style = OromoType.label) },
        leadingIcon = checkIcon,
        shape = chipShape,
        colors = FilterChipDefaults.filterChipColors(
            labelColor = c.ink,
            selectedContainerColor = c.accentSoft,
            selectedLabelColor = c.onAccentSoft,
            selectedLeadingIconColor = c.onAccentSoft,
        ),
        border = FilterChipDefaults.filterChipBorder(
            enabled = true,
            selected = selected,
            borderColor = c.outline,
            selectedBorderWidth = 0.dp,
        ),
        modifier = modifier,
    )
}

/**
 * A 56dp search pill on `surfaceContainerHigh`: a leading [OromoIcons.search] glyph
 * in `inkMuted`, then a single-line [BasicTextField] with an `accent` cursor. The
 * [placeholder] shows in `inkMuted` while [value] is empty and also serves as the
 * field's content description.
 */
@Composable
fun SearchField(
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
) {
    val c = LocalOromoColors.current
    Row(
        modifier
            .fillMaxWidth()
            .height(56.dp)
            .clip(RoundedCornerShape(28.dp))
            .background(c.surfaceContainerHigh)
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            OromoIcons.search,
            contentDescription = null,
            tint = c.inkMuted,
            modifier = Modifier.size(22.dp),
        )
        // The Box stacks the placeholder and the field at the same origin. The field is composed
        // second, so it sits on top and takes the taps.
        Box(Modifier.weight(1f)) {
            // The placeholder hides on the first character, and a lone space counts as text.
            if (value.isEmpty()) {
                Text(
                    placeholder,
                    style = OromoType.bodyLg,
                    color = c.inkMuted,
                )
            }
            BasicTextField(
                value = value,
                onValueChange = onChange,
                singleLine = true,
                textStyle = OromoType.bodyLg.copy(color = c.ink),
                cursorBrush = SolidColor(c.accent),
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics {
                        // This gives the field an accessible name that stays after typing hides
                        // the visible placeholder.
                        contentDescription = placeholder
                    },
            )
        }
    }
}

/**
 * A labelled text-field frame: an outline (2dp when [focused] or in [error], 1dp
 * otherwise) whose edge reads [OromoColors.errorText] when [error] /
 * [OromoColors.accent] when [focused] / [OromoColors.outline] otherwise, the [label]
 * set into the top edge on a [ground] notch, and an optional [help] caption beneath.
 */
@Composable
fun FieldFrame(
    label: String,
    focused: Boolean,
    modifier: Modifier = Modifier,
    help: String? = null,
    ground: Color = LocalOromoColors.current.surfaceRaised,
    error: Boolean = false,
    content: @Composable () -> Unit,
) {
    val c = LocalOromoColors.current
    // error is checked before focused, so a field that is focused and in error shows errorText
    // with a 2dp edge.
    val edge = when {
        error -> c.errorText
        focused -> c.accent
        else -> c.outline
    }
    // The focused label uses accentText, not the accent used for the edge, so the two can differ
    // in the palette.
    val labelColor = when {
        error -> c.errorText
        focused -> c.accentText
        else -> c.inkMuted
    }
    Column(modifier.fillMaxWidth()) {
        // The 8dp top padding leaves room for the label's 8dp upward shift. The label's top then
        // meets the column's top, and its text crosses the border drawn at 8dp.
        Box(Modifier.padding(top = 8.dp), contentAlignment = Alignment.TopStart) {
            val weight = if (focused || error) 2.dp else 1.dp
            Box(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp)
                    .border(weight, edge, RoundedCornerShape(12.dp))
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                contentAlignment = Alignment.TopStart,
            ) { CompositionLocalProvider(LocalContentColor provides c.ink) { content() } }
            // The label is composed after the bordered box, so its ground background paints over
            // the border line and makes the notch. ground must match the surface behind the frame,
            // or a coloured block shows. The 12dp start plus 4dp inner padding puts the text at
            // 16dp, in line with the content inset.
            Text(
                label,
                style = OromoType.caption,
                color = labelColor,
                modifier = Modifier
                    .padding(start = 12.dp)
                    .offset(y = (-8).dp)
                    .background(ground)
                    .padding(horizontal = 4.dp),
            )
        }
        // The 16dp start matches the content inset above. The help colour follows error only and
        // ignores focus.
        if (help != null) {
            Text(
                help,
                style = OromoType.caption.copy(fontWeight = FontWeight.Normal),
                color = if (error) c.errorText else c.inkMuted,
                modifier = Modifier.padding(start = 16.dp, top = 4.dp),
            )
        }
    }
}
