/*
 * Renders a gallery of the shared UI components, one named page at a time, for visual checks in
 * debug builds. The page names in kitPages select a branch in KitPage. Three pages need the whole
 * screen and lay themselves out. The other four put their content into one shared padded scrolling
 * column. Most controls get no-op callbacks, so they only show how they look. The list, nav-bar,
 * search and sheet demos hold small remembered states so that their toggles, tabs, text and radios
 * respond. Labels pass through t, so one build shows English or Oromo text depending on the
 * device's first language.
 */
package org.cyretia.android.debug

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import org.cyretia.android.ui.components.Avatar
import org.cyretia.android.ui.components.BarIcon
import org.cyretia.android.ui.components.ButtonKind
import org.cyretia.android.ui.components.CardTone
import org.cyretia.android.ui.components.FieldFrame
import org.cyretia.android.ui.components.HeroTone
import org.cyretia.android.ui.components.HomeBar
import org.cyretia.android.ui.components.ListGroup
import org.cyretia.android.ui.components.ListRow
import org.cyretia.android.ui.components.MonoBox
import org.cyretia.android.ui.components.NavTab
import org.cyretia.android.ui.components.OromoButton
import org.cyretia.android.ui.components.OromoCard
import org.cyretia.android.ui.components.OromoChip
import org.cyretia.android.ui.components.OromoDialog
import org.cyretia.android.ui.components.OromoFab
import org.cyretia.android.ui.components.OromoNavBar
import org.cyretia.android.ui.components.OromoSheet
import org.cyretia.android.ui.components.OromoSnackbar
import org.cyretia.android.ui.components.PageDots
import org.cyretia.android.ui.components.RadioGroup
import org.cyretia.android.ui.components.RadioRow
import org.cyretia.android.ui.components.SearchField
import org.cyretia.android.ui.components.SectionHeader
import org.cyretia.android.ui.components.SheetHeader
import org.cyretia.android.ui.components.Spinner
import org.cyretia.android.ui.components.StatTile
import org.cyretia.android.ui.components.StatusHero
import org.cyretia.android.ui.components.Step
import org.cyretia.android.ui.components.Tag
import org.cyretia.android.ui.components.Tone
import org.cyretia.android.ui.components.TopBar
import org.cyretia.android.ui.components.Trailing
import org.cyretia.android.ui.theme.LocalOromoColors
import org.cyretia.android.ui.theme.OromoIcons
import org.cyretia.android.ui.theme.OromoType

/**
 * The page names that KitPage understands. Each one matches a branch in one of its two when
 * blocks. A name added here without a matching branch renders an empty scrolling column.
 */
val kitPages = listOf(
    "kit-buttons", "kit-lists", "kit-bars", "kit-hero", "kit-inputs", "kit-sheet", "kit-dialog",
)

/**
 * Draws the page named by the page parameter. The full-screen pages return early so that they are
 * never placed inside verticalScroll. A scroll gives its content unbounded height, which breaks
 * fillMaxSize and the weighted Spacer in BarsPage.
 */
@Composable
fun KitPage(page: String) {
    // Full-screen pages lay themselves out; the rest share one scrolling column.
    when (page) {
        "kit-sheet" -> { SheetPage(); return }
        "kit-bars" -> { BarsPage(); return }
        "kit-dialog" -> { DialogPage(); return }
    }
    // Modifier order matters here. safeDrawingPadding comes before verticalScroll, so the
    // system-bar insets stay fixed while the content scrolls. The 16 dp vertical padding comes
    // after it, so that padding scrolls with the content.
    Column(
        Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // There is no else branch. A name that matches neither this when nor the one above leaves
        // the column empty and raises no error.
        when (page) {
            "kit-buttons" -> ButtonsPage()
            "kit-lists" -> ListsPage()
            "kit-hero" -> HeroPage()
            "kit-inputs" -> InputsPage()
        }
    }
}

/** The Oromo text when the device language is Oromo, else the English one. */
@Composable
internal fun t(en: String, om: String): String =
    if (LocalConfiguration.current.locales[0].language == "om") om else en

/**
 * A caption line in the muted ink colour. It is indented 16 dp to line up with the padded rows
 * that follow it.
 */
@Composable
private fun Label(text: String) {
    Text(text, Modifier.padding(horizontal = 16.dp),
        color = LocalOromoColors.current.inkMuted, style = OromoType.caption)
}

/**
 * Lays out every button kind, the chips, tags, spinner, page dots and FAB. Each group sits under a
 * Label. These calls emit straight into KitPage's shared column, so its 12 dp spacing separates
 * them.
 */
@Composable
private fun ButtonsPage() {
    Label("filled · tonal · outline · text")
    // FlowRow wraps the seven buttons onto further lines when the screen is too narrow for them,
    // keeping 8 dp between them.
    FlowRow(
        Modifier.padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // No kind is passed here, so the button uses OromoButton's default kind.
        OromoButton("Save", onClick = {})
        OromoButton("Save", onClick = {}, kind = ButtonKind.TONAL)
        OromoButton("Save", onClick = {}, kind = ButtonKind.OUTLINE)
        OromoButton("Save", onClick = {}, kind = ButtonKind.TEXT)
        // The FILLED kind is set explicitly here, together with a leading check icon.
        OromoButton("Save", onClick = {}, kind = ButtonKind.FILLED, icon = OromoIcons.check)
        OromoButton("+ New", onClick = {}, kind = ButtonKind.OUTLINE)
        // Shows the disabled look of the default kind.
        OromoButton("Save", onClick = {}, enabled = false)
    }

    Label("onboarding call to action (56 dp, full width) and its quiet text button")
    Column(Modifier.padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // With large = true, both buttons take the column's width minus its 20 dp side padding.
        OromoButton(t("Get started", "Jalqabi"), onClick = {}, large = true)
        OromoButton("Not now", onClick = {}, kind = ButtonKind.TEXT, large = true)
    }

    Label("chips")
    FlowRow(
        Modifier.padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        OromoChip("woyyaa", selected = false, onClick = {})
        OromoChip("lafa", selected = true, onClick = {})
        OromoChip("tokkoffaa", selected = false, onClick = {})
    }

    Label("tags · spinner · page dots")
    Row(
        Modifier.padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Tag("On", icon = OromoIcons.check)
        Tag("Paused", warn = true)
        Spinner()
        PageDots(count = 4, current = 1)
    }

    Label("FAB")
    Box(Modifier.padding(horizontal = 16.dp)) {
        OromoFab("Add word", OromoIcons.add, onClick = {})
    }
}

/**
 * Two ListGroups of ListRows showing each kind of trailing element: toggle, value, chevron and
 * external.
 */
@Composable
private fun ListsPage() {
    // These two states are kept with remember, so the demo toggles survive recomposition and
    // actually flip when tapped.
    var check by remember { mutableStateOf(true) }
    var remind by remember { mutableStateOf(false) }

    SectionHeader(t("Checking", "Sakatta'iinsa"))
    ListGroup(
        rows = listOf<@Composable () -> Unit>(
            {
                ListRow(
                    t("Check my spelling", "Qubeessa koo sakatta'i"),
                    supporting = t("On in every app", "Appii hundaa keessatti banaa dha"),
                    icon = OromoIcons.check, tone = Tone.GREEN,
                    trailing = Trailing.Toggle(check, { check = it }),
                )
            },
            {
                ListRow(
                    t("Paused for 1 hour", "Sa'aatii 1 dhaabbate"),
                    supporting = t("Resumes at 10:41", "10:41irra deebi'a"),
                    icon = OromoIcons.pause, tone = Tone.OCHRE,
                    value = "Resume", onClick = {},
                )
            },
            {
                ListRow(
                    "Suggestions",
                    icon = OromoIcons.check, tone = Tone.NEUTRAL,
                    trailing = Trailing.Chevron, onClick = {},
                )
            },
            {
                ListRow(
                    t("Notifications", "Beeksisoota"),
                    supporting = t("Denied — tap to ask again", "Diduu — irra deebi'ii gaafadhu"),
                    icon = OromoIcons.notifications, tone = Tone.NEUTRAL,
                    trailing = Trailing.External, onClick = {},
                )
            },
        ),
    )

    SectionHeader(t("App", "Appii"))
    ListGroup(
        rows = listOf<@Composable () -> Unit>(
            {
                ListRow(
                    t("My dictionary", "Galmee koo"),
                    supporting = t("3 approved words", "Jechoota raggaafaman 3"),
                    icon = OromoIcons.book2, tone = Tone.GREEN,
                    trailing = Trailing.Chevron, onClick = {},
                )
            },
            {
                ListRow(
                    t("Blocked apps", "Appiiwwan cufaman"),
                    supporting = t("Manage then…", "Itti dabalchisi…"),
                    icon = OromoIcons.appBlocking, tone = Tone.RED,
                    trailing = Trailing.Chevron, onClick = {},
                )
            },
            {
                ListRow(
                    t("Remind me if checking stops", "Yoo sakatta'iinsi dhaabbate na yaadachiisi"),
                    icon = OromoIcons.notifications, tone = Tone.OCHRE,
                    trailing = Trailing.Toggle(remind, { remind = it }),
                )
            },
            {
                ListRow("Settings", icon = OromoIcons.settings, tone = Tone.NEUTRAL,
                    trailing = Trailing.Chevron, onClick = {})
            },
            {
                ListRow(
                    t("Get help", "Gargaarsa argachuu"),
                    supporting = t("You report. We settle.", "Ati himta. Nurra hafu."),
                    icon = OromoIcons.feedback, tone = Tone.NEUTRAL,
                    trailing = Trailing.Chevron, onClick = {},
                )
            },
        ),
    )
}

/**
 * A full-screen page with the home bar, two top bars, avatars, and two nav bars pinned to the
 * bottom.
 */
@Composable
private fun BarsPage() {
    Column(Modifier.fillMaxSize().safeDrawingPadding(), verticalArrangement = Arrangement.Top) {
        HomeBar("Oromo Spell", end = {
            BarIcon(OromoIcons.notifications, "Notifications", onClick = {})
            BarIcon(OromoIcons.moreVert, "More", onClick = {})
        })
        TopBar("Blocked apps", onBack = {})
        TopBar("Settings")

        Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top) {
            // Shows three avatar cases: initials, no initials (null), and initials at a larger 64
            // dp size.
            Avatar(initials = "FM")
            Avatar(initials = null)
            Avatar(initials = "FM", size = 64.dp)
        }

        // This Column does not scroll, so its height is bounded and the weighted Spacer takes up
        // all the leftover height. That pushes both nav bars to the bottom of the safe area.
        Spacer(Modifier.weight(1f))
        // mutableIntStateOf holds the selected index as a primitive int. Tapping a tab sets it
        // through onSelect, and the first bar then recomposes with the new highlight.
        var tab by remember { mutableIntStateOf(0) }
        OromoNavBar(
            tabs = listOf(
                NavTab("Home", OromoIcons.home),
                NavTab("Dictionary", OromoIcons.book2),
                NavTab("Settings", OromoIcons.settings),
            ),
            selected = tab,
            onSelect = { tab = it },
        )

        // The same bar with Oromo labels.
        OromoNavBar(
            tabs = listOf(
                NavTab("Mana", OromoIcons.home),
                NavTab("Galmee jechootaa", OromoIcons.book2),
                NavTab("Qindaa'ina", OromoIcons.settings),
            ),
            selected = 1,
            onSelect = {},
        )
    }
}

/**
 * Shows the four StatusHero tones, each with an action button in its trailing slot, followed by
 * plain, warning and gold cards and a pair of stat tiles.
 */
@Composable
private fun HeroPage() {
    Column(
        Modifier.padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        StatusHero(
            HeroTone.ON, OromoIcons.check, "Checking is on",
            "Type in any app — mistakes get a badge.",
        ) {
            OromoButton("Pause 1h", onClick = {})
        }
        StatusHero(
            HeroTone.PAUSED, OromoIcons.pause, "Paused for 1 hour",
            "Checking resumes at 10:41. Your words and blocked apps are kept.",
        ) {
            OromoButton("Resume", onClick = {})
        }
        StatusHero(
            HeroTone.OFF, OromoIcons.powerSettingsNew, "Oromo Spell is off",
            "Android turned the service off — often after a battery clean-up.",
        ) {
            OromoButton("Turn on again", onClick = {})
        }
        StatusHero(
            HeroTone.LIMIT, OromoIcons.schedule, "Daily limit reached",
            "Checking resumes at 03:00. Signed in: 2,000 suggestions a day.",
        ) {
            OromoButton("See options", onClick = {})
        }

        OromoCard {
            Text("Card", style = OromoType.title)
            Spacer(Modifier.height(4.dp))
            Text("The calm default.", color = LocalOromoColors.current.inkMuted, style = OromoType.body)
        }
        // Each tile has weight(1f), so the two tiles split the row equally after the 12 dp gap.
        // For example, a 328 dp row gives each tile 158 dp.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            StatTile("9", "fixes today", Modifier.weight(1f))
            StatTile("3", "words in your dictionary", Modifier.weight(1f))
        }
        OromoCard(tone = CardTone.WARN) {
            Text("Notifications are off", style = OromoType.title)
            Spacer(Modifier.height(4.dp))
            Text("Android must let us ask before we can tell you something.",
                color = LocalOromoColors.current.inkMuted, style = OromoType.body)
        }
        OromoCard(tone = CardTone.GOLD) {
            Text("Create a free account", style = OromoType.title)
            Spacer(Modifier.height(4.dp))
            Text("Nobody knows who you are — not even us.",
                color = LocalOromoColors.current.inkMuted, style = OromoType.body)
        }
    }
}

/**
 * Shows a live search field, a fixed field frame, two onboarding steps, a monospace info box and a
 * snackbar.
 */
@Composable
private fun InputsPage() {
    // Starts empty. SearchField shows q and writes each edit back through the setter, so the field
    // behaves as a working text input.
    var q by remember { mutableStateOf("") }
    Column(
        Modifier.padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SearchField(q, { q = it }, placeholder = "Search your words")

        // focused = true forces the focused look whether or not the field actually has focus.
        FieldFrame(
            label = "New word", focused = true, help = "One word, no spaces",
            ground = LocalOromoColors.current.surface,
        ) {
            // The value is a constant and onValueChange ignores every edit, so the text stays as
            // shown. The text and cursor colours come from the current theme colours.
            BasicTextField(
                value = "barrata", onValueChange = {},
                singleLine = true,
                textStyle = OromoType.body.copy(color = LocalOromoColors.current.ink),
                cursorBrush = SolidColor(LocalOromoColors.current.accent),
                modifier = Modifier.fillMaxWidth(),
            )
        }

        Step(1, done = false, current = true) {
            Text("Turn on Oromo Spell", style = OromoType.body)
        }
        Step(2, done = false) {
            Text("Turn on “Use Oromo Spell”", style = OromoType.body)
        }

        // The \n separators split this into three lines inside the box.
        MonoBox("Oromo Spell 0.1.0 (8b75467)\nAndroid 14 · Pixel 6\nChecks today: 128")
        OromoSnackbar("Removed “barrata”", action = "Undo")
    }
}

/**
 * A full-screen page with the pause sheet open. The Box gives the sheet the whole screen to lay
 * itself out in.
 */
@Composable
private fun SheetPage() {
    Box(Modifier.fillMaxSize()) {
        // choice is kept outside the sheet's content lambda, so the selected radio survives
        // recomposition of the sheet body.
        var choice by remember { mutableIntStateOf(0) }
        // The content lambda receives close from OromoSheet, and the button below passes it on as
        // its onClick. onDismiss does nothing here.
        OromoSheet(onDismiss = {}) { close ->
            SheetHeader("Pause checking", body = "Your words and blocked apps are kept.")
            RadioGroup {
                // Each option is selected when choice equals its index. Tapping an option stores
                // that index, so the radios always stay mutually exclusive. Each row's list
                // position is the stored value (0, 1 or 2), and only rows after the first draw a
                // divider.
                listOf("For 1 hour", "For 24 hours", "Until I turn it back on").forEachIndexed { i, label ->
                    RadioRow(label, choice == i, { choice = i }, inset = 24.dp, divider = i > 0)
                }
            }
            Box(Modifier.fillMaxWidth().padding(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 16.dp)) {
                OromoButton("Pause for 1 hour", onClick = close, large = true)
            }
            Spacer(Modifier.height(8.dp))
        }
    }
}

/**
 * A full-screen page showing the language dialog, with an icon, a message, a radio list and a
 * single text-style action.
 */
@Composable
private fun DialogPage() {
    Box(Modifier.fillMaxSize()) {
        OromoDialog(
            onDismiss = {},
            title = "App language",
            buttons = { OromoButton("Done", onClick = {}, kind = ButtonKind.TEXT) },
            icon = OromoIcons.translate,
            body = "Menus and messages in Oromo Spell.",
        ) {
            RadioGroup {
                // The selection is hard-coded and every onClick does nothing, so the first option
                // always stays selected.
                RadioRow("Follow Android", selected = true, onClick = {})
                RadioRow("English", selected = false, onClick = {})
                RadioRow("Oromoo", selected = false, onClick = {})
            }
        }
    }
}
