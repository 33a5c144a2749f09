/*
 * picks which onboarding step to show from the step value the caller passes in, with no state of
 * its own. The back action is resolved once and shared by every step after welcome, and only the
 * turn-on step gets the service and settings flags.
 */
package org.cyretia.android.onboarding

import android.content.Intent
import android.net.Uri
import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.booleanResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.fromHtml
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.cyretia.android.R
import org.cyretia.android.ui.components.AppIcon
import org.cyretia.android.ui.components.ButtonKind
import org.cyretia.android.ui.components.IconTile
import org.cyretia.android.ui.components.OromoButton
import org.cyretia.android.ui.components.OromoSheet
import org.cyretia.android.ui.components.OromoSwitch
import org.cyretia.android.ui.components.PageDots
import org.cyretia.android.ui.components.Spinner
import org.cyretia.android.ui.components.Step
import org.cyretia.android.ui.components.Tag
import org.cyretia.android.ui.components.Tone
import org.cyretia.android.ui.rememberLocalizedContext
import org.cyretia.android.ui.settings.AppLanguage
import org.cyretia.android.ui.settings.PRIVACY_POLICY_URL
import org.cyretia.android.ui.theme.LocalOromoColors
import org.cyretia.android.ui.theme.OromoIcons
import org.cyretia.android.ui.theme.OromoType

const val DRAFT_PREFIX = "[DRAFT-OM]"

/**
 * onboarding screens — a sequence, not one wall.
 */

/** height threshold for the compact layout. */
private val COMPACT_HEIGHT = 480.dp

/**
 * welcome rows: (title, subtitle) string pairs, in display order; a page outside 0..2 matches no
 * entry, so nothing shows.
 */
private val WELCOME_HEADS =
  listOf(
    R.string.onb_how_2_title to R.string.onb_how_2_sub,
    R.string.onb_how_3_title to R.string.onb_how_3_sub,
    R.string.onb_how_1_title to R.string.onb_how_1_sub,
  )

/** bleed past the page padding. */
private val CARD_BLEED = 12.dp

/** privacy step copy, in display order. */
private val PRIVACY_COPY =
  listOf(
    R.string.onb_privacy_title,
    R.string.onb_privacy_intro,
    R.string.onb_privacy_box_title,
    R.string.onb_privacy_box_body,
    R.string.onb_privacy_gone_title,
    R.string.onb_privacy_gone_body,
    R.string.onb_privacy_anon_title,
    R.string.onb_privacy_anon_body,
    R.string.onb_privacy_warning,
  )

@Composable
internal fun OnboardingScreen(
  step: OnboardingStep,
  actions: OnboardingActions,
  modifier: Modifier = Modifier,
  // when false, the steps get no back action.
  canGoBack: Boolean = false,
  firstRun: Boolean = true,
  serviceOn: Boolean = false,
  openedSettings: Boolean = false,
  sideloaded: Boolean = false,
) {
  // null here means the step draws no back action; welcome never receives one, even when canGoBack
  // is true.
  val back = if (canGoBack) actions.back else null
  // the when has an enum subject, so adding a new OnboardingStep means adding a branch here.
  when (step) {
    OnboardingStep.WELCOME -> WelcomeStep(actions, modifier)
    OnboardingStep.PRIVACY -> PrivacyStep(back, actions, modifier)
    // this is the only step that reads serviceOn, openedSettings and sideloaded; the same modifier
    // goes to whichever step is shown.
    OnboardingStep.TURN_ON ->
      TurnOnStep(back, actions, serviceOn, openedSettings, sideloaded, modifier)
    OnboardingStep.READY -> ReadyStep(back, actions, modifier)
  }
}

/*
 * Draws the shared page frame for the onboarding steps, picking one of two layouts from the screen
 * height: a compact layout where the whole page scrolls, or a tall one where only the middle body
 * scrolls between a fixed header and bottom actions. One remembered scroll state is handed to
 * whichever column scrolls in the current mode, and the divider above the actions reads that same
 * state to decide whether to show.
 */
/**
 * Onboarding page layout shared by the onboarding steps. Above the compact
 * breakpoint ([COMPACT_HEIGHT]) the layout is
 *   top slot | flexing scrolling content | (divider) | pinned bottom actions.
 * The content weight(1f) owns all slack so the bottom actions anchor at the
 * page foot on tall screens. Below the breakpoint the scroller wraps the
 * ENTIRE body, so the top slot and the bottom actions scroll with the content.
 *
 * @param divider forces the divider above the bottom section in both modes.
 * @param top slot in the header row above the body. Defaults to the back arrow.
 * @param bottom action column at the page foot. On short screens it scrolls
 *  away with the body.
 */
@Composable
private fun OnboardingPage(
    modifier: Modifier,
    onBack: (() -> Unit)?,
    divider: Boolean = false,
    top: @Composable RowScope.() -> Unit = { BackArrow(onBack) },
    bottom: @Composable ColumnScope.() -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Theme colours from the composition local: surface paints the page background and line paints
    // the divider.
    val c = LocalOromoColors.current
    // windowInsetsPadding(safeDrawing) is the right modifier: the back arrow
    // clears the status bar, the bottom actions clear the nav bar, and the
    // scrollable content never scrolls UNDER the system bars.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(c.surface)
            .windowInsetsPadding(WindowInsets.safeDrawing),
    ) {
        // Uses the configuration's screen height, not the Box's measured height after insets. The
        // test is strict, so a height exactly equal to COMPACT_HEIGHT gets the tall layout.
        val compact = LocalConfiguration.current.screenHeightDp.dp < COMPACT_HEIGHT
        // Only one column attaches verticalScroll in each mode, so this single state is never
        // bound to two scrollers at once.
        val scroll = rememberScrollState()
        Column(
            modifier = if (compact) {
                // Children of a vertically scrolling column are measured with unbounded height, so
                // the body below must not use weight(1f) in this mode.
                Modifier.fillMaxSize().verticalScroll(scroll)
            } else {
                // Without a scroller the column has a bounded height, so the weighted body gets
                // whatever is left after the 64dp header and the bottom column.
                Modifier.fillMaxSize()
            },
        ) {
            // Header: start-aligned slot (back arrow by default).
            // In compact mode it sits INSIDE the scroller, so it can scroll away.
            Row(
                Modifier.fillMaxWidth().height(64.dp).padding(horizontal = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) { top() }
            // Flexing body: on tall screens it weight-fills the slack and
            // scrolls on its own; on short screens the whole page scrolls
            // instead, the header included.
            Column(
                if (compact) Modifier.fillMaxWidth().padding(horizontal = 24.dp)
                else Modifier.weight(1f).verticalScroll(scroll).fillMaxWidth().padding(horizontal = 24.dp),
            ) { content() }
            // Hairline divider when the caller forces it, or in tall-screen
            // mode while there is more content below the visible part.
            if (divider || (!compact && scroll.canScrollForward)) {
                // canScrollForward is read during composition, so the divider disappears once the
                // body is scrolled to its end and comes back when it is scrolled up again.
                HorizontalDivider(color = c.line)
            }
            // Actions are centred with 8dp gaps between them, and 12dp top and 16dp bottom padding
            // inside the inset area.
            Column(
                Modifier.fillMaxWidth().padding(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) { bottom() }
        }
    }
}

/*
 * Private building blocks for the onboarding screens: an optional back arrow, a headline marked as
 * a heading, a muted lead paragraph and a text-style button. Each reads its colours from
 * LocalOromoColors when composed, and Headline and Lead share a center flag that switches between
 * centred and default alignment.
 */
// Draws nothing when there is no back action.
@Composable
private fun BackArrow(onBack: (() -> Unit)?) {
    if (onBack == null) return
    IconButton(onClick = onBack) {
        // The icon has no visible text, so "Back" is the label screen readers announce.
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back",
            tint = LocalOromoColors.current.ink)
    }
}

@Composable
private fun Headline(text: String, modifier: Modifier = Modifier, center: Boolean = false) {
    val c = LocalOromoColors.current
    // heading() lets accessibility services jump between headings; copy keeps the headline style
    // but overrides its size and line height.
    Text(text, modifier = modifier.semantics { heading() },
        style = OromoType.headline.copy(fontSize = 28.sp, lineHeight = 36.sp),
        color = c.ink, textAlign = if (center) TextAlign.Center else null)
}

@Composable
private fun Lead(text: String, modifier: Modifier = Modifier, center: Boolean = false) {
    val c = LocalOromoColors.current
    // When center is false, textAlign is null, so the style's own alignment is kept.
    Text(text, modifier = modifier,
        style = OromoType.bodyLg, color = c.inkMuted,
        textAlign = if (center) TextAlign.Center else null)
}

@Composable
private fun Quiet(text: String, onClick: () -> Unit) {
    // ButtonKind.TEXT selects OromoButton's text-style variant.
    OromoButton(text, onClick, kind = ButtonKind.TEXT)
}

/*
 * Shows the welcome step of onboarding: a swipeable row of demo cards under a header with the app
 * icon and a language switch, with page dots and one button below. The button moves the pager
 * forward one card at a time. On the last card it instead calls actions.next with the privacy
 * step. The heading above the cards follows the pager's current page.
 */
/* === WELCOME === */
@Composable
private fun WelcomeStep(actions: OnboardingActions, modifier: Modifier) {
    // Entry order is page order, since page index p shows cards[p].
    val cards  = DemoCard.entries
    val pager  = rememberPagerState(pageCount = { cards.size })
    // animateScrollToPage suspends, so the click runs it in this composition-bound scope.
    val scope  = rememberCoroutineScope()
    // With three cards, lastIndex is 2, so this is true only on page 2.
    val lastPage   = pager.currentPage == cards.lastIndex

    OnboardingPage(
        modifier = modifier,
        null,
        top = {
            AppIcon(size = 36.dp, modifier = Modifier.padding(start = 20.dp))
            Spacer(Modifier.weight(1f))
            LanguageSwitch(actions.language, Modifier.padding(end = 20.dp))
        },
        bottom = {
            PageDots(count = cards.size, current = pager.currentPage)
            OromoButton(
                text = stringResource(
                    if (lastPage) R.string.onb_get_started else R.string.onb_continue
                ),
                onClick = remember(lastPage, actions, scope, pager) { {
                    // Keying remember on lastPage rebuilds the lambda when the last card is
                    // reached, so a click there leaves the step instead of scrolling.
                    if (lastPage) actions.next(OnboardingStep.PRIVACY)
                    else scope.launch { pager.animateScrollToPage(pager.currentPage + 1) }
                } },
                large = true
            )
        }
    ) {
        WelcomeHeads(pager.currentPage)
        Spacer(Modifier.height(18.dp))
        // bleed() widens the pager past the page padding.
        HorizontalPager(
            state = pager,
            modifier = Modifier
                .fillMaxWidth()
                .bleed(CARD_BLEED),
            pageSpacing = 16.dp
        ) { page ->
            // The card plays only while it is the current page and the pager is not scrolling:
            // for example, page 2 plays while currentPage is 2 and no swipe or animation is
            // running.
            DemoCardView(
                card = cards[page],
                playing = page == pager.currentPage && !pager.isScrollInProgress,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        Spacer(Modifier.height(16.dp))
    }
}

/*
 * Shows the onboarding welcome heading and subtitle for the current page index, and defines a
 * layout modifier that lets content run past its parent's horizontal edges. WelcomeHeads reads its
 * text pairs from WELCOME_HEADS and picks the visible one by comparing indices with page.
 */
// Stacks every head in one box; only the head for the current page is visible and announced.
@Composable
private fun WelcomeHeads(page: Int) {
    val c = LocalOromoColors.current
    // Every column is laid out, so the box takes the tallest pair's height and stays the same size
    // as the page changes.
    Box(Modifier.fillMaxWidth().padding(top = 4.dp), contentAlignment = Alignment.TopStart) {
        WELCOME_HEADS.forEachIndexed { i, (head, sub) ->
            val on = i == page
            Column(
                Modifier.fillMaxWidth().alpha(if (on) 1f else 0f).then(
                    if (on) Modifier.semantics(mergeDescendants = true) {
                        heading()
                        // A polite live region makes screen readers announce the new head when the
                        // page changes, without cutting off current speech.
                        liveRegion = LiveRegionMode.Polite
                    } else Modifier.clearAndSetSemantics {},
                ),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(stringResource(head), style = OromoType.display, color = c.ink)
                Text(stringResource(sub), style = OromoType.bodyLg, color = c.inkMuted)
            }
        }
    }
}

// Measures the content h wider on each side than the parent allows and reports the original width.
private fun Modifier.bleed(h: Dp): Modifier = layout { m, cs ->
    val px = h.roundToPx()
    val wide = if (cs.hasBoundedWidth) {
        // With maxWidth 300px and px 16, the child is measured at exactly 332px, reported as 300px
        // and placed at -16, so 16px spills past each side.
        cs.copy(minWidth = cs.maxWidth + px * 2, maxWidth = cs.maxWidth + px * 2)
    } else {
        // Unbounded width passes through unchanged, so the child is not widened.
        cs
    }
    val p = m.measure(wide)
    layout(maxOf(p.width - px * 2, 0), p.height) { p.place(-px, 0) }
}

/*
 * Draws a pill-shaped, two-option language picker. LanguageSwitch reads whether the current
 * resources are the Oromo locale and marks the matching Segment as selected. It gives the other
 * segment a handler that reports the new AppLanguage through onPick. Segment has no state of its
 * own and draws selection only from the flag it receives.
 */
/**
 * Two-segment switch, English | Afaan Oromoo, for picking the app language.
 * Picking the language already in use does nothing.
 */
@Composable
private fun LanguageSwitch(onPick: (AppLanguage) -> Unit, modifier: Modifier = Modifier) {
    val c = LocalOromoColors.current
    // Selection comes from this resource value rather than local state, so a tap changes nothing
    // on screen until the configuration supplying this boolean changes.
    val oromo = booleanResource(R.bool.locale_is_oromo)
    // Clipping before the border keeps both segment backgrounds inside the circle. selectableGroup
    // lets accessibility services treat the segments as one radio group.
    Row(
        modifier = modifier
            .height(40.dp)
            .clip(CircleShape)
            .border(1.dp, c.outline, CircleShape)
            .selectableGroup(),
        verticalAlignment = Alignment.Top,
    ) {
        // The handler is rebuilt only when oromo or onPick changes. With oromo false it ignores
        // the tap.
        Segment(
            label = stringResource(R.string.settings_language_en),
            selected = !oromo,
            onClick = remember(oromo, onPick) { { if (oromo) onPick(AppLanguage.ENGLISH) } },
        )
        // A 1 dp divider in the outline colour, stretched to the 40 dp row height.
        Box(Modifier.width(1.dp).fillMaxHeight().background(c.outline))
        Segment(
            label = stringResource(R.string.settings_language_om),
            selected = oromo,
            onClick = remember(oromo, onPick) { { if (!oromo) onPick(AppLanguage.OROMO) } },
        )
    }
}

@Composable
private fun Segment(label: String, selected: Boolean, onClick: () -> Unit) {
    val c = LocalOromoColors.current
    // The icon and label share this colour, so the selected segment reads as one unit on the soft
    // accent.
    val fg = if (selected) c.onAccentSoft else c.ink
    Row(
        modifier = Modifier
            .fillMaxHeight()
            .background(if (selected) c.accentSoft else c.surface)
            .selectable(selected, onClick = onClick, role = Role.RadioButton)
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Its null contentDescription leaves the label and radio role to describe the segment.
        if (selected) {
            Icon(OromoIcons.check, contentDescription = null, modifier = Modifier.size(16.dp), tint = fg)
        }
        Text(label, color = fg, style = OromoType.label)
    }
}

/*
 * Renders the onboarding privacy page, whose copy can be shown in the phone's language or swapped
 * to the other of Oromo and English. PrivacyStep works out which language applies and provides a
 * matching Context through LocalContext, so every stringResource call inside the page resolves in
 * that language. Its body walks the title and body pairs of PRIVACY_COPY and passes each, with the
 * icon at the same index, to PrivacyRow. The swap flag is the only state. The top row holds a back
 * control and a text button that flips the swap flag. The bottom section lays out, in order, a
 * centred muted caption, an optional policy link, and two equal-width buttons. The link appears
 * only when PRIVACY_POLICY_URL is non-null, and it opens that URL through the activity's Context.
 * Both buttons pass their clicks straight to the callbacks held in actions.
 */
/**
 * Row icons, in the order of the title and body pairs in PRIVACY_COPY, so this list needs an entry
 * for each pair.
 */
private val PrivacyIcons = listOf(OromoIcons.textFields, OromoIcons.delete, OromoIcons.person)

/**
 * Privacy step. The user can swap the copy between the phone's language and
 * the other one (Oromo or English).
 */
@Composable
private fun PrivacyStep(
    onBack: (() -> Unit)?,
    actions: OnboardingActions,
    modifier: Modifier,
) {
    val activityContext = LocalContext.current
    val systemOromo = booleanResource(R.bool.locale_is_oromo)
    // rememberSaveable keeps the swap choice across configuration changes such as rotation.
    var swapped by rememberSaveable { mutableStateOf(false) }
    // This is an exclusive-or of the system locale and the swap flag. On an Oromo phone, unswapped
    // gives true != false, so Oromo is shown; swapped gives true != true, which is false, so
    // English is shown.
    val showOromo = systemOromo != swapped
    val localized = rememberLocalizedContext(if (showOromo) "om" else "en")
    // While unswapped, the activity's own context is kept, so strings follow the system locale.
    // Once swapped, the localized context replaces it for everything composed inside this block.
    CompositionLocalProvider(LocalContext provides if (swapped) localized else activityContext) {
    val c = LocalOromoColors.current
    // The divider is forced, so the warning and the buttons always read as their own section.
    OnboardingPage(
        modifier = modifier,
        onBack = onBack,
        divider = true,
        top = {
            BackArrow(onBack = onBack)
            // Weight 1f takes all the free width and pushes the toggle to the row's end.
            Spacer(Modifier.weight(1f))
            // The label resource is the opposite of the shown copy; for example, showOromo true
            // selects settings_language_en.
            val label = stringResource(if (showOromo) R.string.settings_language_en else R.string.settings_language_om)
            // The label is wrapped in a longer phrase that replaces the button's spoken description
            // for screen readers.
            val a11y = stringResource(R.string.onb_privacy_read_in, label)
            OromoButton(
                text = label,
                onClick = { swapped = !swapped },
                modifier = Modifier.semantics { contentDescription = a11y },
                kind = ButtonKind.TEXT,
                icon = OromoIcons.translate,
            )
        },
        bottom = {
            Text(
                text = stringResource(R.string.onb_privacy_warning),
                color = c.inkMuted,
                textAlign = TextAlign.Center,
                style = OromoType.caption,
            )

            // With a null URL the link is skipped entirely, and no space is left for it.
            PRIVACY_POLICY_URL?.let { url ->
                Quiet(
                    text = stringResource(R.string.disclosure_privacy_link),
                    onClick = {
                        // A missing browser must not crash onboarding.
                        runCatching {
                            // Uri.parse does no validation, and any exception from
                            // startActivity is discarded without feedback to the user.
                            activityContext.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        }
                    },
                )
            }

            // Each button has weight 1f, so after the 12dp gap they split the width evenly. Top
            // alignment keeps their tops level if one label wraps to more lines.
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                OromoButton(
                    text = stringResource(R.string.disclosure_not_now),
                    onClick = actions.declineNotice,
                    modifier = Modifier.weight(1f),
                    kind = ButtonKind.OUTLINE,
                )
                // Agree uses the default button kind, which sets it apart from the outlined Not now
                // button.
                OromoButton(
                    text = stringResource(R.string.disclosure_agree),
                    onClick = actions.agree,
                    modifier = Modifier.weight(1f),
                )
            }
        },
    ) {
        Headline(stringResource(PRIVACY_COPY[0]))
        Spacer(Modifier.height(12.dp))
        Lead(stringResource(PRIVACY_COPY[1]))
        Spacer(Modifier.height(20.dp))
        // Plain language boxes — one concrete thing per row. Titles and bodies alternate from
        // index 2, and the warning at index 8 goes to the bottom section.
        PRIVACY_COPY.subList(2, 8).chunked(2).forEachIndexed { index, (title, body) ->
            if (index > 0) HorizontalDivider(Modifier.padding(vertical = 14.dp), color = c.line)
            // Every row except the first is preceded by a divider, so dividers appear only
            // between rows.
            PrivacyRow(
                icon = PrivacyIcons[index],
                title = title,
                body = body,
            )
        }
        Spacer(Modifier.height(16.dp))
    }
    }
}

/**
 * One privacy row: icon tile, short title and body, merged for accessibility.
 */
@Composable
private fun PrivacyRow(
    icon: ImageVector,
    title: Int,
    body: Int,
) {
    val c = LocalOromoColors.current
    // mergeDescendants makes accessibility services announce the tile, title and body as a single
    // item.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) {},
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Top,
    ) {
        IconTile(icon = icon, tone = Tone.GREEN)
        // weight(1f) gives the text column all the width left after the tile and the 16dp gap, so
        // long text wraps instead of widening the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(title),
                style = OromoType.title,
                color = c.ink,
            )
            Text(
                text = stringResource(body),
                style = OromoType.body.copy(fontSize = 15.sp, lineHeight = 22.sp),
                color = c.inkMuted,
            )
        }
    }
}

/*
 * Draws the onboarding step that asks the user to switch on the accessibility service. The page
 * has a headline, an illustration and three numbered steps, with a stack of actions under them.
 * The caller's flags serviceOn, openedSettings and sideloaded decide which actions appear. Two
 * saveable flags, help and watch, record which bottom sheet is open. A quiet link sets one of
 * them, and dismissing the sheet clears it again.
 */
/**
 * Once serviceOn turns true, the open button disables and the wait line and both help links
 * disappear, so only the not-now link stays active.
 */
@Composable
private fun TurnOnStep(
    onBack: (() -> Unit)?,
    actions: OnboardingActions,
    serviceOn: Boolean,
    openedSettings: Boolean,
    sideloaded: Boolean,
    modifier: Modifier,
) {
    val c = LocalOromoColors.current
    // The restricted-settings help and the watch-how sheets.
    var help by rememberSaveable { mutableStateOf(false) }
    // rememberSaveable keeps an open sheet open across configuration changes such as rotation,
    // instead of resetting it to closed.
    var watch by rememberSaveable { mutableStateOf(false) }
    OnboardingPage(
        modifier = modifier,
        onBack = onBack,
        bottom = {
            // Wait line above the CTA once Settings has been opened and the
            // service is still off (the same signal the greyed-out offer rests on).
            if (openedSettings && !serviceOn) {
                Row(
                    modifier = Modifier.semantics(mergeDescendants = true) {
                        // A polite live region lets a screen reader announce the waiting line when
                        // it appears without cutting into current speech, and mergeDescendants
                        // makes the spinner and the text one node.
                        liveRegion = LiveRegionMode.Polite
                    },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The spinner plus the live-region line.
                    Spinner()
                    Text(
                        stringResource(R.string.setup_a11y_waiting),
                        color = c.inkMuted,
                        style = OromoType.body,
                    )
                }
            }
            OromoButton(
                stringResource(R.string.setup_a11y_open),
                onClick = actions.openAccessibility,
                icon = OromoIcons.openInNew,
                enabled = !serviceOn,
            )
            // Sideloaded install + the user is already in Settings → offer
            // help with the restricted-settings block.
            if (sideloaded && openedSettings && !serviceOn) {
                // All three conditions must hold, for example sideloaded true, openedSettings true
                // and serviceOn false, so an install that isn't sideloaded never sees this link.
                Quiet(
                    stringResource(R.string.onb_turnon_greyed),
                    onClick = { help = true },
                )
            }
            // Shown only once the user has come back from Settings.
            if (openedSettings && !serviceOn) {
                Quiet(
                    stringResource(R.string.demo_turnon_help),
                    onClick = { watch = true },
                )
            }
            Quiet(stringResource(R.string.disclosure_not_now), onClick = actions.laterTurnOn)
        },
    ) {
        Headline(stringResource(R.string.setup_a11y_title))
        Spacer(Modifier.height(20.dp))
        SwitchIllustration()
        Spacer(Modifier.height(20.dp))
        Column(
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Only step 1 gets a changing second argument (openedSettings), while steps 2 and 3
            // always get false.
            Step(1, openedSettings) {
                Text(stringResource(R.string.onb_turnon_1))
            }
            Step(2, false) {
                StepText(R.string.onb_turnon_2, R.string.onb_turnon_2_note)
            }
            Step(3, false) {
                StepText(R.string.onb_turnon_3, R.string.onb_turnon_3_note)
            }
        }
        Spacer(Modifier.height(16.dp))
    }

    // The sheets are drawn after OnboardingPage, outside its content, and onDismiss resets the
    // matching flag so the sheet leaves on the next recomposition.
    if (help) {
        OromoSheet(onDismiss = { help = false }) { close ->
            RestrictedSheetBody(actions.openAppInfo, close)
        }
    }
    if (watch) {
        OromoSheet(onDismiss = { watch = false }) { close ->
            WatchHowSheetBody(
                onOpenSettings = { close(); actions.openAccessibility() },
                onDone = close,
            )
        }
    }
}

/*
 * Resolves two string resources into onboarding step text, styled with the theme's colors and type
 * scale.
 */
// Step text: a headline with HTML formatting above a muted note.
@Composable
private fun StepText(@StringRes main: Int, @StringRes note: Int) {
    // The palette comes from the nearest provider of LocalOromoColors, so the text follows
    // whatever theme wraps this composable.
    val c = LocalOromoColors.current
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // Only the main string goes through fromHtml, so its markup turns into styled spans.
        Text(AnnotatedString.fromHtml(stringResource(main)), color = c.ink, style = OromoType.bodyLg)
        // The note skips HTML parsing.
        Text(
            stringResource(note),
            color = c.inkMuted,
            style = OromoType.body,
        )
    }
}

/*
 * Draws a static, decorative picture of the system keyboard settings for onboarding. It shows a
 * caption, the app's icon and name with an off-status line, and a highlighted row whose switch is
 * always drawn off. All colours come from the app theme, and all text comes from string resources.
 */
// Decorative mock-up of the system keyboard settings: a card with the app icon,
// the app name and a highlighted switch row. Hidden from accessibility services.
@Composable
private fun SwitchIllustration() {
    // The palette is read once here, and every layer below takes its colours from it.
    val c = LocalOromoColors.current
    // The order of modifiers matters: clip comes before background so the fill gets round corners,
    // and padding comes after it so the 12dp inset stays inside the coloured area. An empty
    // clearAndSetSemantics block also removes the semantics of every child, so none of the texts
    // or the switch below is announced.
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(28.dp))
                .background(c.surfaceContainer)
                .padding(12.dp)
                .clearAndSetSemantics { },
        contentAlignment = Alignment.TopStart,
    ) {
        // The outer container's 12dp padding leaves a band of surfaceContainer around this raised
        // inner card.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(c.surfaceRaised)
                    .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                text = stringResource(R.string.onb_turnon_crumb),
                color = c.inkMuted,
                style = OromoType.caption,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AppIcon(size = 32.dp)
                Column(verticalArrangement = Arrangement.Top) {
                    Text(
                        text = stringResource(R.string.app_name),
                        color = c.ink,
                        style = OromoType.bodyLg,
                    )
                    Text(
                        text = stringResource(R.string.onb_turnon_off),
                        color = c.inkMuted,
                        style = OromoType.caption,
                    )
                }
            }
            // The clip, background and border all use the same 12dp shape, so the soft fill and
            // the 2dp accent outline line up at the corners.
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(c.accentSoft)
                        .border(2.dp, c.accent, RoundedCornerShape(12.dp))
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the label all the free width and pushes the switch to the row's
                // end.
                Text(
                    text = stringResource(R.string.onb_turnon_use),
                    modifier = Modifier.weight(1f),
                    color = c.onAccentSoft,
                    style = OromoType.bodyLg,
                )
                // The switch is fixed to off and gets no change handler, so a tap has nothing to
                // report.
                OromoSwitch(checked = false, onChange = null)
            }
        }
    }
}

/*
 * Lays out a sheet body as one start-aligned column: a lock tag, a heading, an explanation,
 * three numbered steps and two buttons. It keeps no state and passes both callbacks straight to
 * the buttons, so the caller decides what they do.
 */
// ── shared building blocks ───────────────────────────────────

@Composable
fun RestrictedSheetBody(onOpenAppInfo: () -> Unit, onDone: () -> Unit) {
    // Colors come from the theme's composition local, so the sheet follows whatever palette the
    // surrounding theme provides.
    val c = LocalOromoColors.current
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Tag(stringResource(R.string.onb_restricted_tag), icon = OromoIcons.lock)
        // The heading semantics let accessibility services treat the title as a heading.
        Text(stringResource(R.string.onb_restricted_title),
            style = OromoType.headline, color = c.ink, modifier = Modifier.semantics { heading() })
        Text(stringResource(R.string.onb_restricted_body), style = OromoType.body, color = c.inkMuted)
        // List order sets the step numbers: index 0 shows as step 1, so the three resources read
        // 1, 2, 3.
        listOf(R.string.onb_restricted_1, R.string.onb_restricted_2, R.string.onb_restricted_3)
            .forEachIndexed { i, res ->
                Step(i + 1, false) {
                    // Each step string is parsed as HTML, so markup in the resource renders as
                    // styled text, not literal tags.
                    Text(AnnotatedString.fromHtml(stringResource(res)),
                        style = OromoType.body, color = c.ink)
                }
            }
        OromoButton(stringResource(R.string.onb_restricted_open), onOpenAppInfo, large = true,
            icon = OromoIcons.openInNew)
        // The column aligns children to the start, so this text button centers itself with its own
        // modifier.
        OromoButton(stringResource(R.string.onb_got_it), onDone,
            kind = ButtonKind.TEXT, modifier = Modifier.align(Alignment.CenterHorizontally))
    }
}

/*
 * Builds the last onboarding page by passing a content slot and a bottom slot to OnboardingPage.
 * Theme colors come from the composition. The two buttons do no work themselves: they forward to
 * the watchDemo and startTyping callbacks of OnboardingActions, and onBack is passed through
 * unchanged.
 */
// Final onboarding step: confirms that setup is done and offers the demo or starting to type.
@Composable
private fun ReadyStep(
    onBack: (() -> Unit)?,
    actions: OnboardingActions,
    modifier: Modifier,
) {
    // Read from LocalOromoColors.current, so the page follows whichever colors the surrounding
    // composition provides: accentSoft fills the badge circle and accentText tints the check mark.
    val colors = LocalOromoColors.current
    // The content lambda calls Modifier.align(Alignment.CenterHorizontally), so OnboardingPage
    // must run it in a scope that offers horizontal align. Within the bottom slot, both buttons
    // fill the width, and only the second sets a kind (OUTLINE).
    OnboardingPage(
        modifier = modifier,
        onBack = onBack,
        content = {
            Spacer(Modifier.height(16.dp))
            Box(
                Modifier
                    .align(Alignment.CenterHorizontally)
                    .size(88.dp)
                    .clip(CircleShape)
                    .background(colors.accentSoft),
                contentAlignment = Alignment.Center,
            ) {
                // The null content description marks the check as decorative, so screen readers
                // skip it and rely on the headline text. A 48dp icon centered in the 88dp circle
                // leaves 20dp on each side.
                Icon(OromoIcons.check, null, Modifier.size(48.dp), tint = colors.accentText)
            }
            Spacer(Modifier.height(20.dp))
            Headline(stringResource(R.string.ready_title), Modifier.fillMaxWidth(), center = true)
            Spacer(Modifier.height(12.dp))
            Lead(stringResource(R.string.ready_body), Modifier.fillMaxWidth(), center = true)
            Spacer(Modifier.height(20.dp))
            ReadyCard(true, Modifier.fillMaxWidth(), stringResource(R.string.ready_a11y_pill))
            Spacer(Modifier.height(16.dp))
        },
        bottom = {
            OromoButton(
                text = stringResource(R.string.demo_watch_long),
                onClick = actions.watchDemo,
                icon = OromoIcons.PlayArrow,
                large = true,
            )
            OromoButton(
                text = stringResource(R.string.ready_start),
                onClick = actions.startTyping,
                kind = ButtonKind.OUTLINE,
                large = true,
            )
        },
    )
}
