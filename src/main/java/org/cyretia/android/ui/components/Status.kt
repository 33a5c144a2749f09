/*
 * Compose building blocks for status screens. Each one reads the shared palette from
 * LocalOromoColors.current when it is called, then picks colors from a tone, a flag or a position.
 * None of them keeps state, so every recomposition redraws straight from the arguments.
 * Screen-reader behaviour is set by hand: a heading with a polite live region, a progress range,
 * merged rows and a replaced description. The spinner checks motionEnabled and switches to a still
 * indicator when motion is off.
 */
package org.cyretia.android.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.semantics.LiveRegionMode

import org.cyretia.android.R
import org.cyretia.android.ui.badge.motionEnabled
import org.cyretia.android.ui.theme.LocalOromoColors
import org.cyretia.android.ui.theme.OromoIcons
import org.cyretia.android.ui.theme.OromoType

/**
 * The hero status banner. Full-width and rounded.
 * Pass [actions] for buttons shown in a wrapping row.
 */
@Composable
fun StatusHero(
    tone: HeroTone,
    icon: ImageVector,
    title: String,
    body: String,
    modifier: Modifier = Modifier,
    actions: (@Composable () -> Unit)? = null,
) {
    val c = LocalOromoColors.current
    // The list is split into five values by position: ground, disc, glyph, title color and body
    // color. Every branch must keep exactly this order and at least five entries, or the split
    // throws when the screen is drawn. Because the when is used as a value, it must cover every
    // HeroTone.
    val (ground, disc, glyph, titleColor, bodyColor) = when (tone) {
        HeroTone.ON -> listOf(c.accentSoft, c.accentStrong, c.onAccent, c.onAccentSoft, c.onAccentSoft)
        HeroTone.OFF -> listOf(c.errorSoft, c.error, c.onError, c.errorText, c.ink)
        // PAUSED and LIMIT share the warning palette. The glyph is drawn in the surface color on
        // top of the warn-colored disc.
        HeroTone.PAUSED, HeroTone.LIMIT ->
            listOf(c.warnSoft, c.warn, c.surface, c.warn, c.ink)
    }
    // Clip comes before background so the fill follows the 24dp corners. Padding comes after
    // background, so it acts as inner space inside the colored area.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(ground)
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            Box(
                modifier = Modifier.size(56.dp).clip(CircleShape).background(disc),
                contentAlignment = Alignment.Center,
            ) {
                // The icon has no description because the title and body text carry the meaning.
                Icon(icon, contentDescription = null, modifier = Modifier.size(28.dp), tint = glyph)
            }
            // The text column takes whatever width is left after the 56dp disc and the 14dp gap.
            Column(Modifier.weight(1f)) {
                // The explicit size, weight and line height override the same values in
                // OromoType.titleLg.
                Text(
                    text = title,
                    style = OromoType.titleLg,
                    color = titleColor,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 28.sp,
                    modifier = Modifier.semantics {
                        // Marking the title as a heading lets screen-reader users jump straight to
                        // the banner.
                        heading()
                        // A polite live region makes screen readers announce a new title, for
                        // example after a tone change, without cutting off current speech.
                        liveRegion = LiveRegionMode.Polite
                    },
                )
                Text(body, style = OromoType.body, color = bodyColor)
            }
        }
        // When no actions are passed, no FlowRow is added at all. Spacing only falls between
        // children that exist, so no empty 14dp gap appears.
        if (actions != null) {
            // Buttons that do not fit on one line wrap onto the next, with 8dp between them in
            // both directions.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) { actions() }
        }
    }
}

/**
 * A thin progress bar. [fraction] is clamped to 0..1. [gold] uses the secondary color
 * instead of the accent.
 */
@Composable
fun UsageMeter(
    fraction: Float,
    modifier: Modifier = Modifier,
    gold: Boolean = false,
) {
    val c = LocalOromoColors.current
    // Values outside the range are clamped before both the bar and the semantics use them. For
    // example, 1.3 becomes 1 and -0.2 becomes 0.
    val f = fraction.coerceIn(0f, 1f)
    // The outer box is the grey track and reports the clamped value in a 0..1 range to
    // accessibility services.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(8.dp)
            .clip(CircleShape)
            .background(c.surfaceContainerHigh)
            .semantics { progressBarRangeInfo = ProgressBarRangeInfo(f, 0f..1f) },
        contentAlignment = Alignment.TopStart,
    ) {
        // The fill takes fraction f of the track width. For example, f = 0.4 fills 40%, and f = 0
        // gives a zero-width fill, so only the track shows.
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .fillMaxWidth(f)
                .clip(CircleShape)
                .background(if (gold) c.secondary else c.accent),
        )
    }
}

/** A small status tag. Set [warn] for the warning colors. */
@Composable
fun Tag(
    text: String,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    warn: Boolean = false,
) {
    val c = LocalOromoColors.current
    // The background and text colors come in pairs: warnSoft with warn, or accentSoft with
    // onAccentSoft.
    val bg = if (warn) c.warnSoft else c.accentSoft
    val fg = if (warn) c.warn else c.onAccentSoft
    Row(
        modifier = modifier
            .height(28.dp)
            .clip(CircleShape)
            .background(bg)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        if (icon != null) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(16.dp), tint = fg)
        }
        // The explicit size and weight override the caption style.
        Text(text, style = OromoType.caption, color = fg, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** A numbered step. Completed steps show a check. */
@Composable
fun Step(
    number: Int,
    done: Boolean,
    modifier: Modifier = Modifier,
    current: Boolean = false,
    content: @Composable () -> Unit,
) {
    val c = LocalOromoColors.current
    // Merging descendants makes the badge and the step content read as a single screen-reader
    // item.
    Row(
        modifier = modifier.semantics(mergeDescendants = true) {},
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            modifier = Modifier
                .size(32.dp)
                .clip(CircleShape)
                .background(
                    when {
                        // A finished step wins over a current one. If done and current are both
                        // true, the disc is accentStrong and shows the check.
                        done -> c.accentStrong
                        current -> c.accent
                        else -> c.accentSoft
                    },
                ),
            contentAlignment = Alignment.Center,
        ) {
            if (done) {
                Icon(OromoIcons.check, contentDescription = null, modifier = Modifier.size(18.dp), tint = c.onAccent)
            } else {
                // The number is shown only for unfinished steps. It uses onAccent on the stronger
                // accent disc of the current step and onAccentSoft on the pale disc.
                Text(
                    "$number",
                    style = OromoType.body,
                    color = if (current) c.onAccent else c.onAccentSoft,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        // The content fills the rest of the row and is shifted 4dp down, while the disc stays at
        // the top of the row.
        Box(Modifier.weight(1f).padding(top = 4.dp)) {
            // Step content defaults to the ink color.
            CompositionLocalProvider(
                LocalContentColor provides c.ink,
            ) { content() }
        }
    }
}

/**
 * Page-progress dots: the current page is wide and in the accent color, others small and muted.
 * Announces the step position instead of the individual dots.
 */
@Composable
fun PageDots(count: Int, current: Int, modifier: Modifier = Modifier) {
    val c = LocalOromoColors.current
    // The current index is zero-based but is passed to the string resource as one-based. For
    // example, current = 2 and count = 5 pass 3 and 5.
    val desc = stringResource(R.string.kit_a11y_step, current + 1, count)
    // clearAndSetSemantics replaces anything below it with the single description, so the dots
    // themselves are never announced.
    Row(
        modifier = modifier.padding(top = 4.dp, bottom = 8.dp).clearAndSetSemantics { contentDescription = desc },
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // If count is 0, no dots are drawn but the description is still set. If current is outside
        // 0 until count, every dot is drawn small.
        for (i in 0 until count) {
            // The dot for the current page is 20dp wide; all others are 6dp circles in
            // half-transparent outline color.
            val on = i == current
            Box(
                Modifier
                    .height(6.dp)
                    .width(if (on) 20.dp else 6.dp)
                    .clip(CircleShape)
                    .background(if (on) c.accent else c.outline.copy(alpha = 0.5f)),
            )
        }
    }
}

/** A small in-progress indicator. */
@Composable
fun Spinner(modifier: Modifier = Modifier, size: Dp = 16.dp) {
    val c = LocalOromoColors.current
    // When motion is enabled, the indicator spins with no end and no progress value.
    if (motionEnabled()) {
        CircularProgressIndicator(modifier = modifier.size(size), color = c.accent, strokeWidth = 2.dp, trackColor = c.accentSoft)
    } else {
        // Reduced motion: a static determinate arc instead of an endless spin.
        CircularProgressIndicator(progress = { 0.25f }, modifier = modifier.size(size), color = c.accent, strokeWidth = 2.dp, trackColor = c.accentSoft)
    }
}

/** A monospace read-only panel. */
@Composable
fun MonoBox(text: String, modifier: Modifier = Modifier) {
    val c = LocalOromoColors.current
    // Clip, background and padding come in this order, so the 12dp inner space sits inside the
    // rounded, filled panel.
    Text(
        text,
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(c.surfaceContainerHigh)
            .padding(12.dp),
        color = c.inkMuted,
        fontSize = 12.sp,
        fontFamily = FontFamily.Monospace,
        lineHeight = 18.sp,
    )
}
