/*
 * Shows, as an animated mock of the system Settings screens, how to turn the service on, followed
 * by three numbered steps and two buttons. One time value t drives everything. WatchHowSheetBody
 * derives t from a 10.4-scaled clock, or freezes it at 4.6 when motion is off. From t it picks the
 * highlighted step, and SettingsClip turns it into page slides, a permission dialog fade and a
 * switch colour. Tagged nodes write their layout coordinates into state maps, and centre turns
 * those into dp offsets inside the clip. ClipFinger then draws a touch dot and ring at each tap
 * time, from the recomposition after the first layout.
 */
package org.cyretia.android.onboarding

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.fromHtml
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.cyretia.android.R
import org.cyretia.android.ui.badge.motionEnabled
import org.cyretia.android.ui.components.AppIcon
import org.cyretia.android.ui.components.ButtonKind
import org.cyretia.android.ui.components.OromoButton
import org.cyretia.android.ui.components.OromoSwitch
import org.cyretia.android.ui.components.Step
import org.cyretia.android.ui.theme.LocalOromoColors
import org.cyretia.android.ui.theme.OromoIcons
import org.cyretia.android.ui.theme.OromoType

/** Timing marks of the film loop, in seconds from its start ([LOOP_MS] in milliseconds). */
private object Clip {
    const val LOOP = 10.4f
    const val STILL = 4.6f

    /** The loop in milliseconds. */
    const val LOOP_MS = 10400

    const val DLG_IN = 5.3f
    const val DLG_OUT = 7.45f

    const val TAP_DL = 1.8f
    const val TAP_APP = 3.6f
    const val TAP_SW = 5.0f
    const val TAP_ALLOW = 7.2f

    const val TO_B = 2.2f
    const val TO_C = 4.0f

    const val ON = 7.6f
}

/**
 * "Watch how" sheet: a looping clip of turning the service on in Settings,
 * with the numbered steps below it. With motion off the clip holds a still
 * frame and no step is highlighted.
 */
@Composable
fun WatchHowSheetBody(onOpenSettings: () -> Unit, onDone: () -> Unit) {
    val c = LocalOromoColors.current
    val live = motionEnabled()
    // t is compared in seconds against the cue times below. With motion off it is pinned at 4.6,
    // which falls after both page slides end (4.32) and before the dialog starts (5.3). The still
    // frame therefore shows the third page with its switch off.
    val t = if (live) clock(Clip.LOOP_MS) * Clip.LOOP else Clip.STILL
    // The thresholds match the first two finger taps at 1.8 and 3.6: t = 2.0 highlights step 2,
    // and everything from 3.6 to the loop end highlights step 3. Step 0 matches no Step, so the
    // still frame highlights none.
    val step = if (!live) 0
    else when {
        t < Clip.TAP_DL -> 1
        t < Clip.TAP_APP -> 2
        else -> 3
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 0.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            stringResource(R.string.onb_turnon_how_title),
            color = c.ink,
            style = OromoType.headline,
            modifier = Modifier.semantics { heading() },
        )
        SettingsClip(t, still = !live)
        Step(number = 1, false, current = step == 1) {
            Text(stringResource(R.string.onb_turnon_1), color = c.ink, style = OromoType.body)
        }
        Step(number = 2, false, current = step == 2) {
            Text(
                AnnotatedString.fromHtml(stringResource(R.string.onb_turnon_2)),
                color = c.ink, style = OromoType.body,
            )
        }
        Step(number = 3, false, current = step == 3) {
            Text(
                AnnotatedString.fromHtml(stringResource(R.string.onb_turnon_3)),
                color = c.ink, style = OromoType.body,
            )
        }
        OromoButton(
            text = stringResource(R.string.setup_a11y_open),
            onClick = onOpenSettings,
            icon = OromoIcons.openInNew,
            large = true,
        )
        OromoButton(
            text = stringResource(R.string.onb_got_it),
            onClick = onDone,
            kind = ButtonKind.TEXT,
            modifier = Modifier.align(Alignment.CenterHorizontally),
        )
    }
}

@Composable
private fun SettingsClip(t: Float, still: Boolean) {
    val c = LocalOromoColors.current
    val narration = stringResource(R.string.onb_turnon_clip_a11y)
    // anchors maps a tag to the coordinates of the node carrying it, and boxCoords holds the clip
    // box. Both are snapshot-state maps, so composition that reads them runs again once layout
    // writes fresh coordinates.
    val anchors = remember { mutableStateMapOf<String, LayoutCoordinates>() }
    val boxCoords = remember { mutableStateMapOf<String, LayoutCoordinates>() }
    val screenDensity = LocalDensity.current
    // clearAndSetSemantics replaces every label inside the mock with the single narration string,
    // so screen readers hear one description.
    Box(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(28.dp))
            .background(c.surfaceContainer)
            .padding(12.dp)
            .clearAndSetSemantics { contentDescription = narration },
        contentAlignment = Alignment.TopStart,
    ) {
        // The screen density is kept but font scale is fixed at 1, so sp text inside the fixed 204
        // dp box does not grow with the user's font size setting.
        CompositionLocalProvider(LocalDensity provides Density(screenDensity.density, 1f)) {
        Box(
            Modifier
                .fillMaxWidth()
                .height(204.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(c.surfaceRaised)
                .onGloballyPositioned { boxCoords["clip"] = it },
            contentAlignment = Alignment.TopStart,
        ) {
            // Page slides: the second page comes in over 2.2..2.52 s, the third over 4.0..4.32 s.
            val pa = Clip.TO_B; val pb = 2.52f; val pc = Clip.TO_C; val pd = 4.32f
            // The page conditions below treat kB and kC as 0 before each slide and 1 after it.
            // Together they decide which pages are composed and where they sit.
            val kB = eo(pr(t, pa, pb))
            val kC = eo(pr(t, pc, pd))
            // pageAlpha comes from win with edges at 0, 0.3, 10 and 10.4, around the loop's ends.
            // In the still frame it is pinned at 1 so that frame is fully visible.
            val pageAlpha = if (still) 1f else win(t, 0f, 0.3f, 10f, Clip.LOOP)

            // Tags a node so the finger can find its centre by name.
            val spot = remember {
                { name: String -> Modifier.onGloballyPositioned { anchors[name] = it } }
            }

            // The first page drifts left by up to 30% of its width while the second covers it, and
            // it leaves composition once kB reaches 1.
            if (kB < 1f) {
                ClipPage(stringResource(R.string.onb_clip_accessibility),
                    shift = kB * -0.30f, alpha = pageAlpha) {
                    // Display, text color and Downloaded rows; the Downloaded row carries the "dl"
                    // spot.
                    ClipRow(stringResource(R.string.onb_clip_display))
                    ClipRow(stringResource(R.string.onb_clip_color))
                    // Only this row gets a third argument, the app name; the first two rows pass
                    // just a label.
                    ClipRow(stringResource(R.string.onb_clip_downloaded), spot("dl"), stringResource(R.string.app_name))
                }
            }
            // The second page enters from the right edge (shift 1 at kB 0), then drifts 30% left
            // under the third. At kB 0.5 it sits half-way in while the first page is 15% left.
            if (kB > 0f && kC < 1f) {
                ClipPage(stringResource(R.string.onb_clip_downloaded),
                    shift = 1f - kB - kC * 0.30f, alpha = pageAlpha) {
                    // The app's own row, highlighted; it carries the "app" spot. It also passes
                    // the off text and a true flag, which the other clip rows never pass.
                    ClipRow(stringResource(R.string.app_name), spot("app"), stringResource(R.string.onb_turnon_off), true)
                }
            }
            if (kC > 0f) {
                // on flips at 7.6, after the Allow tap at 7.2 and after the dialog has faded out
                // by 7.65.
                val on = t >= Clip.ON
                ClipPage(stringResource(R.string.app_name), shift = 1f - kC, alpha = pageAlpha) {
                    // The "use" row with its switch (the spot) and the shortcut row. The on flag
                    // sets both the switch's checked state and the row's background, so the two
                    // always agree. Clipping comes before the background so the fill follows the
                    // 28 dp corners, which at the 56 dp minimum height give fully round ends.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 56.dp)
                            .clip(RoundedCornerShape(28.dp))
                            .background(if (on) c.accentSoft else c.surfaceContainerHigh)
                            .padding(start = 20.dp, end = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Weight 1f gives the label all leftover width, pushing the switch to the
                        // end.
                        Text(
                            stringResource(R.string.onb_turnon_use),
                            Modifier.weight(1f),
                            color = c.ink,
                            fontSize = 16.sp,
                            lineHeight = 20.sp,
                        )
                        // The step's spot marks the switch itself; it gets no change callback.
                        OromoSwitch(checked = on, onChange = null, modifier = spot("sw"))
                    }
                    // Passing no spot leaves this row unmarked.
                    ClipRow(stringResource(R.string.onb_clip_shortcut), Modifier, stringResource(R.string.onb_turnon_off))
                }
            }

            // The permission dialog over a scrim.
            val dlg = win(t, Clip.DLG_IN, 5.5f, Clip.DLG_OUT, Clip.DLG_OUT + 0.2f)
            // dlg rises over 5.3–5.5, after the switch tap at 5.0, and falls over 7.45–7.65, after
            // the Allow tap. The scrim is drawn after the pages, so it covers them.
            if (dlg > 0f) {
                Box(Modifier.fillMaxSize().alpha(dlg).background(c.scrim))
                Column(
                    Modifier
                        .align(Alignment.Center)
                        .padding(horizontal = 22.dp)
                        .alpha(dlg)
                        .graphicsLayer {
                            // The card grows from 94% to full size as it fades in; at dlg 0.5 the
                            // scale is 0.97.
                            scaleX = 0.94f + 0.06f * dlg; scaleY = 0.94f + 0.06f * dlg
                        }
                        .clip(RoundedCornerShape(22.dp))
                        .background(c.surfaceContainer)
                        .padding(14.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    AppIcon(size = 24.dp)
                    Text(
                        dialogText(),
                        color = c.ink, fontSize = 14.sp,
                        textAlign = TextAlign.Center, lineHeight = 19.sp,
                    )
                    // Only Allow is tagged, because it is the finger's last target at 7.2; Deny
                    // has no anchor.
                    DialogButton(stringResource(R.string.demo_android_allow), spot("allow"))
                    DialogButton(stringResource(R.string.demo_android_deny))
                }
            }

            if (!still) {
                // The lambda reads the maps when called during composition, so a missing or
                // detached anchor gives null for that tap until layout fills it in. It is
                // re-created if the density changes.
                val at = remember(screenDensity) {
                    { key: String -> centre(boxCoords["clip"], anchors[key], screenDensity.density) }
                }
                // Each target is still composed when its tap comes. For example, the second-page
                // row is tapped at 3.6, before the third page starts sliding at 4.0.
                ClipFinger(t, listOf(Clip.TAP_DL to at("dl"), Clip.TAP_APP to at("app"), Clip.TAP_SW to at("sw"),
                    Clip.TAP_ALLOW to at("allow")))
            }
        }
        }
    }
}

/* The dialog text with the app name in semi-bold. */
@Composable
private fun dialogText(): AnnotatedString {
    val raw = stringResource(R.string.demo_android_dialog)
    val name = stringResource(R.string.app_name)
    // Only the first occurrence of the app name is bolded, and a string without the name is
    // appended unstyled. For example, with the name at index 6, characters 0–5 stay plain, the
    // name is semi-bold and the rest follows plain.
    val start = raw.indexOf(name)
    return buildAnnotatedString {
        if (start < 0) { append(raw); return@buildAnnotatedString }
        append(raw.substring(0, start))
        withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) { append(name) }
        append(raw.substring(start + name.length))
    }
}

/**
 * Each page fills the clip box through matchParentSize and paints its own background, so a page
 * composed later covers the ones beneath. shift is a fraction of the page width, and 1 puts the
 * page fully off the right edge, where the rounded clip hides it.
 */
@Composable
private fun BoxScope.ClipPage(
    title: String,
    shift: Float,
    alpha: Float,
    rows: @Composable () -> Unit,
) {
    val c = LocalOromoColors.current
    Column(
        Modifier
            .matchParentSize()
            .graphicsLayer {
                translationX = shift * size.width
                this.alpha = alpha
            }
            .background(c.surfaceRaised)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier.height(36.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Icon(
                OromoIcons.arrowBack, contentDescription = null,
                modifier = Modifier.size(20.dp), tint = c.ink,
            )
            Text(title, color = c.ink, fontSize = 18.sp, lineHeight = 24.sp, maxLines = 1)
        }
        rows()
    }
}

@Composable
private fun ClipRow(
    title: String,
    modifier: Modifier = Modifier,
    sub: String? = null,
    icon: Boolean = false,
) {
    val c = LocalOromoColors.current
    Row(
        modifier.fillMaxWidth().heightIn(min = 44.dp).clip(RoundedCornerShape(14.dp))
            .background(c.surfaceContainer)
            .padding(horizontal = 14.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (icon) AppIcon(size = 32.dp)
        // The muted subtitle line is laid out only when sub is non-null.
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(title, color = c.ink, fontSize = 15.sp, lineHeight = 20.sp, maxLines = 1)
            if (sub != null) Text(sub, color = c.inkMuted, fontSize = 12.sp, lineHeight = 16.sp, maxLines = 1)
        }
    }
}

@Composable
private fun DialogButton(text: String, modifier: Modifier = Modifier) {
    val c = LocalOromoColors.current
    // Allow and Deny share one style; only the label differs.
    Box(
        modifier.fillMaxWidth().height(28.dp).clip(CircleShape).background(c.accentSoft),
        contentAlignment = Alignment.Center,
    ) { Text(text, color = c.onAccentSoft, fontSize = 13.sp, fontWeight = FontWeight.Medium) }
}

/**
 * Returns the spot's centre in the clip box's local pixels, divided by density to get dp values.
 * ClipFinger multiplies back with toPx under the same density, so 110 px at density 2.75 becomes
 * 40 and then 110 px again. It returns null if either node is unknown or no longer attached, such
 * as a page that has left composition.
 */
private fun centre(root: LayoutCoordinates?, spot: LayoutCoordinates?, density: Float): Offset? {
    if (root == null || spot == null || !root.isAttached || !spot.isAttached) return null
    val at = root.localPositionOf(spot, Offset(spot.size.width / 2f, spot.size.height / 2f))
    return Offset(at.x / density, at.y / density)
}

/** A touch dot over the tapped spot around each tap time, with a ring spreading out after the tap. */
@Composable
private fun BoxScope.ClipFinger(t: Float, taps: List<Pair<Float, Offset?>>) {
    val c = LocalOromoColors.current
    // A tap's cue spans from 0.5 before to 0.6 after its time. With taps at 1.8, 3.6, 5.0 and 7.2,
    // these windows (1.3–2.4, 3.1–4.2 and so on) do not overlap. Outside every window, or with no
    // known position, nothing is drawn.
    val cue = taps.lastOrNull { t > it.first - 0.5f && t < it.first + 0.6f } ?: return
    val at = cue.first
    val pos = cue.second ?: return
    Canvas(Modifier.matchParentSize()) {
        val cueAlpha = win(t, at - 0.45f, at - 0.25f, at + 0.15f, at + 0.35f)
        // press shrinks the dot to 80% at the tap moment, from 14 dp to 11.2 dp, within a window
        // from 0.1 before to 0.15 after the tap.
        val press = 1f - 0.2f * win(t, at - 0.1f, at, at, at + 0.15f)
        val ink = pr(t, at, at + 0.5f)
        // pos holds dp values from centre, so they are converted back to pixels here before
        // drawing.
        val center = Offset(pos.x.dp.toPx(), pos.y.dp.toPx())
        if (cueAlpha > 0f) {
            drawCircle(c.ink.copy(alpha = 0.24f * cueAlpha), radius = 14.dp.toPx() * press, center = center)
        }
        // The ring is drawn only while ink is strictly between 0 and 1, growing from 13.2 dp to
        // 35.2 dp as it fades. At ink 0.5 the radius is 24.2 dp and the alpha 0.45.
        if (ink > 0f && ink < 1f) {
            drawCircle(
                c.accent.copy(alpha = 0.9f * (1f - ink)),
                radius = (ink + 0.6f) * 22.dp.toPx(),
                center = center,
                style = Stroke(3.dp.toPx()),
            )
        }
    }
}
