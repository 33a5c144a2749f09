/*
 * Compose building blocks for settings-style screens: grouped list cards with rows, icon tiles,
 * switches, content cards, stat tiles, radio groups and sheet headers. Every piece reads its
 * palette from LocalOromoColors, and tone enums are turned into background and foreground pairs by
 * a `when`. ListGroup stacks caller-supplied rows inside one rounded card, and ListRow draws
 * itself with IconTile and OromoSwitch. In toggle rows and radio rows the whole row takes the
 * input, while the inner Switch or RadioButton only shows the state.
 */
package org.cyretia.android.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.cyretia.android.R
import org.cyretia.android.ui.theme.LocalOromoColors
import org.cyretia.android.ui.theme.OromoColors
import org.cyretia.android.ui.theme.OromoDims
import org.cyretia.android.ui.theme.OromoIcons
import org.cyretia.android.ui.theme.OromoType

/**
 * The `when` is an expression with no else branch, so every Tone must be handled here. For
 * example, Tone.GREEN gives an accentSoft tile with an onAccentSoft icon tint.
 */
private fun tile(colors: OromoColors, tone: Tone): Pair<Color, Color> = when (tone) {
    Tone.NEUTRAL -> colors.surfaceContainerHigh to colors.ink
    Tone.GREEN -> colors.accentSoft to colors.onAccentSoft
    Tone.OCHRE -> colors.secondarySoft to colors.onSecondarySoft
    Tone.RED -> colors.errorSoft to colors.errorText
}

/** Section label above a list group, exposed as a heading. */
@Composable
fun SectionHeader(text: String, modifier: Modifier = Modifier) {
    // Heading semantics let screen-reader users jump from section to section. The caller's
    // modifier comes first, so its own padding adds to these insets.
    Text(
        text = text,
        modifier = modifier
            .fillMaxWidth()
            .padding(start = 20.dp, top = 20.dp, end = 20.dp, bottom = 8.dp)
            .semantics { heading() },
        color = LocalOromoColors.current.accentText,
        style = OromoType.section,
    )
}

/** A grouped-list container: rounded card with hairline dividers between rows. */
@Composable
fun ListGroup(
    modifier: Modifier = Modifier,
    keys: List<Any?>? = null,
    rows: List<@Composable () -> Unit>,
) {
    val c = LocalOromoColors.current
    Column(
        modifier = modifier
            .padding(horizontal = 16.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(c.surfaceContainer),
    ) {
        // Each row is keyed by the caller's keys entry, or by its index when keys is null or that
        // entry is null. With keys = listOf("a", null), the rows get keys "a" and 1. A keys list
        // shorter than rows makes get(i) throw.
        rows.forEachIndexed { i, row ->
            key(keys?.get(i) ?: i) {
                // The divider sits inside the key block, so it moves together with its row. Only
                // the first row has none, so n rows draw n-1 dividers.
                if (i > 0) HorizontalDivider(thickness = 1.dp, color = c.line)
                row()
            }
        }
    }
}

/**
 * The list row: leading slot or 40 dp icon tile + title/supporting +
 * a trailing affordance (value text | chevron | external | toggle).
 */
@Composable
fun ListRow(
    title: String,
    modifier: Modifier = Modifier,
    supporting: String? = null,
    icon: ImageVector? = null,
    tone: Tone = Tone.NEUTRAL,
    value: String? = null,
    trailing: Trailing = Trailing.None,
    tall: Boolean = false,
    leading: (@Composable () -> Unit)? = null,
    onClick: (() -> Unit)? = null,
) {
    val c = LocalOromoColors.current
    // heightIn and the input modifier come before padding, so the touch area and ripple cover the
    // full minimum height and the padded edges. The toggle case is checked first, so onClick is
    // ignored whenever trailing is a Toggle.
    val rowMod = modifier
        .fillMaxWidth()
        .heightIn(min = if (tall) OromoDims.listTallH else OromoDims.listH)
        .then(
            when {
                // An interactive Trailing.Toggle makes the whole row the switch target.
                trailing is Trailing.Toggle ->
                    Modifier.toggleable(
                        value = trailing.checked,
                        enabled = trailing.enabled,
                        role = Role.Switch,
                        onValueChange = trailing.onChange,
                    )
                onClick != null ->
                    Modifier.clickable(role = Role.Button, onClick = onClick)
                else -> Modifier
            }
        )
        .padding(horizontal = 16.dp, vertical = 8.dp)

    Row(
        modifier = rowMod,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // A leading slot takes priority over icon. If both are null, nothing is drawn here and the
        // title starts the row.
        when {
            leading != null -> leading()
            icon != null -> IconTile(icon, tone = tone)
        }
        // weight(1f) gives the title column all leftover width. This keeps the value text and
        // trailing affordance at their natural size against the end edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                color = c.ink,
                style = OromoType.bodyLg.copy(fontWeight = FontWeight.Medium),
            )
            if (supporting != null) {
                Text(text = supporting, color = c.inkMuted, style = OromoType.body)
            }
        }
        // The value is capped at two lines so a long value cannot make the row grow without limit.
        if (value != null) {
            Text(
                text = value,
                color = c.inkMuted,
                style = OromoType.body.copy(fontWeight = FontWeight.Medium),
                maxLines = 2,
            )
        }
        // The Toggle branch passes onChange = null, so the switch only displays state. Taps reach
        // trailing.onChange through the row's toggleable, which means there is only one
        // interactive target.
        when (trailing) {
            Trailing.None -> {}
            // The chevron is decorative, so it has no description. The External icon does get a
            // spoken description because it tells the user the tap leaves the current screen.
            Trailing.Chevron -> Icon(
                imageVector = OromoIcons.chevronRight, contentDescription = null,
                modifier = Modifier.size(20.dp), tint = c.inkMuted,
            )
            Trailing.External -> Icon(
                imageVector = OromoIcons.openInNew,
                contentDescription = stringResource(R.string.kit_a11y_opens_outside),
                modifier = Modifier.size(20.dp), tint = c.inkMuted,
            )
            is Trailing.Toggle -> OromoSwitch(checked = trailing.checked, onChange = null, enabled = trailing.enabled)
        }
    }
}

/** 40 dp rounded-square tile holding a 22 dp icon. */
@Composable
fun IconTile(icon: ImageVector, modifier: Modifier = Modifier, tone: Tone = Tone.NEUTRAL) {
    // The pair is destructured in order: the first value is the tile fill, the second is the icon
    // tint.
    val (bg, fg) = tile(LocalOromoColors.current, tone)
    Box(
        modifier = modifier
            .size(40.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(bg),
        contentAlignment = Alignment.Center,
    ) {
        // The icon has a null description because the tile is decoration; the row title carries
        // the meaning.
        Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = fg)
    }
}

/** Switch wired to the accent role. */
@Composable
fun OromoSwitch(
    checked: Boolean,
    onChange: ((Boolean) -> Unit)?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val c = LocalOromoColors.current
    // A null onChange gives a Switch that does not take input, which is how ListRow uses it. In
    // the unchecked state the thumb and border share the outline color.
    Switch(
        checked = checked,
        onCheckedChange = onChange,
        modifier = modifier,
        enabled = enabled,
        colors = SwitchDefaults.colors(
            checkedThumbColor = c.onAccent,
            checkedTrackColor = c.accent,
            checkedBorderColor = c.accent,
            uncheckedThumbColor = c.outline,
            uncheckedTrackColor = c.surfaceContainerHigh,
            uncheckedBorderColor = c.outline,
        ),
    )
}

/** Content card: 20 dp radius, 16 dp padding, caller owns the interior layout. */
@Composable
fun OromoCard(
    modifier: Modifier = Modifier,
    tone: CardTone = CardTone.PLAIN,
    content: @Composable ColumnScope.() -> Unit,
) {
    val c = LocalOromoColors.current
    // This uses its own CardTone mapping rather than tile(). WARN and ERROR keep ink as the
    // content color on their soft backgrounds, while GREEN and GOLD use the matching on-colors.
    val (bg, fg) = when (tone) {
        CardTone.PLAIN -> c.surfaceContainer to c.ink
        CardTone.GREEN -> c.accentSoft to c.onAccentSoft
        CardTone.WARN -> c.warnSoft to c.ink
        CardTone.ERROR -> c.errorSoft to c.ink
        CardTone.GOLD -> c.secondarySoft to c.onSecondarySoft
    }
    // Descendant content inherits this color.
    CompositionLocalProvider(LocalContentColor provides fg) {
        // clip comes before background so the fill follows the rounded corners. background comes
        // before padding so the fill also covers the 16 dp padding.
        Column(
            modifier = modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(bg)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            content = content,
        )
    }
}

/** Stat tile: tabular value + label on the surface container. */
@Composable
fun StatTile(value: String, label: String, modifier: Modifier = Modifier) {
    val c = LocalOromoColors.current
    // mergeDescendants makes the value and label read as one announcement to accessibility
    // services.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .background(c.surfaceContainer)
            .semantics(mergeDescendants = true) {}
            .padding(horizontal = 16.dp, vertical = 14.dp),
    ) {
        // The fontSize, fontWeight and lineHeight arguments override the copied title style. The
        // tnum feature gives digits equal widths, so a changing value keeps a steady width.
        Text(
            text = value,
            color = c.ink,
            fontSize = 24.sp, fontWeight = FontWeight.Bold, lineHeight = 32.sp,
            style = OromoType.title.copy(fontFeatureSettings = "tnum"),
        )
        Text(text = label, color = c.inkMuted, style = OromoType.caption)
    }
}

/** Single-select group semantics for [RadioRow]s. */
@Composable
fun RadioGroup(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // selectableGroup only marks the column as a single-select container for accessibility. It
    // does not enforce that a single RadioRow is selected; each row's selected flag comes from the
    // caller.
    Column(modifier = modifier.selectableGroup(), content = content)
}

/**
 * Radio option row: the whole row is the hit area (at least [minHeight] tall),
 * radio + title + secondary line. Pass [inset] to indent sub-choices.
 */
@Composable
fun RadioRow(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    supporting: String? = null,
    inset: Dp = 16.dp,
    minHeight: Dp = 52.dp,
    divider: Boolean = false,
) {
    val c = LocalOromoColors.current
    // The divider is drawn outside the Row, so it is not indented by inset and is not part of the
    // tap target.
    if (divider) HorizontalDivider(thickness = 1.dp, color = c.line)
    // selectable comes after heightIn and before padding, so the whole minimum-height row,
    // including the inset margin, responds to taps.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = minHeight)
            .selectable(selected = selected, role = Role.RadioButton, onClick = onClick)
            .padding(horizontal = inset, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Accent marks the selected option, and muted ink is used for the unselected ring.
        RadioButton(
            selected = selected,
            onClick = null, // the row's selectable() owns activation/semantics
            colors = RadioButtonDefaults.colors(
                selectedColor = c.accent,
                unselectedColor = c.inkMuted,
            ),
        )
        // weight(1f) lets long option text wrap inside the remaining width instead of pushing the
        // radio button out.
        Column(modifier = Modifier.weight(1f)) {
            Text(text = text, color = c.ink, style = OromoType.bodyLg)
            if (supporting != null) {
                Text(text = supporting, color = c.inkMuted, style = OromoType.body)
            }
        }
    }
}

/**
 * Multi-select row: the whole row toggles (at least [OromoDims.listH] tall), with the caller's
 * [icon], the label and a checkbox that only shows the state.
 */
@Composable
fun ToggleRow(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    icon: @Composable () -> Unit,
) {
    val c = LocalOromoColors.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = OromoDims.listH)
            .toggleable(value = selected, role = Role.Checkbox, onValueChange = { onClick() })
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        icon()
        Text(text = label, color = c.ink, style = OromoType.bodyLg, modifier = Modifier.weight(1f))
        // The row's toggleable owns activation and semantics, as in RadioRow.
        Checkbox(
            checked = selected,
            onCheckedChange = null,
            colors = CheckboxDefaults.colors(
                checkedColor = c.accent,
                uncheckedColor = c.inkMuted,
                checkmarkColor = c.onAccent,
            ),
        )
    }
}

/** Sheet header: title 20 sp plus an optional helper line. */
@Composable
fun SheetHeader(title: String, modifier: Modifier = Modifier, body: String? = null) {
    val c = LocalOromoColors.current
    // The 24 dp side padding comes after any caller modifier, so a caller's own padding adds to it
    // rather than replacing it.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(start = 24.dp, top = 4.dp, end = 24.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Only the title carries heading semantics, so it can be reached by heading navigation;
        // the helper line is read as ordinary text.
        Text(
            text = title,
            color = c.ink,
            style = OromoType.titleLg.copy(fontSize = 20.sp),
            modifier = Modifier.semantics { heading() },
        )
        // When body is null, no second line is emitted, and the 4 dp spacing between lines does
        // not apply.
        if (body != null) Text(text = body, color = c.inkMuted, style = OromoType.body)
    }
}
