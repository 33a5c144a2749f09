/*
 * Renders a debug design catalog: one entry point maps a page name to a gallery of color tokens,
 * icons, pill states, popups, welcome cards, or a review drawer preset to one named state. Drawer
 * pages start from a fixed sample sentence with three flagged words, and each preset edits a
 * shared baseline state before its heights are derived. Token and icon galleries are filled by
 * reflection over the color and icon holders, so newly added entries appear without editing this
 * code. Every action callback does nothing, so the pages only show the widgets.
 */
package org.cyretia.android.debug

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.util.Locale

import org.cyretia.android.R
import org.cyretia.android.net.WordStatus
import org.cyretia.android.onboarding.DemoCard
import org.cyretia.android.onboarding.DemoCardView
import org.cyretia.android.overlay.BadgeState
import org.cyretia.android.overlay.DrawerBanner
import org.cyretia.android.overlay.DrawerItem
import org.cyretia.android.overlay.DrawerState
import org.cyretia.android.overlay.DrawerToast
import org.cyretia.android.overlay.FailureKind
import org.cyretia.android.overlay.FlaggedWord
import org.cyretia.android.overlay.ItemNote
import org.cyretia.android.overlay.ReviewDrawer
import org.cyretia.android.overlay.SheetStop
import org.cyretia.android.overlay.snippet
import org.cyretia.android.policy.ContextWindow
import org.cyretia.android.ui.badge.ArrowSide
import org.cyretia.android.ui.badge.DismissTarget
import org.cyretia.android.ui.badge.Pill
import org.cyretia.android.ui.badge.PillModel
import org.cyretia.android.ui.badge.QuickMenu
import org.cyretia.android.ui.badge.SkipToast
import org.cyretia.android.ui.badge.Tooltip
import org.cyretia.android.ui.overlay.OverlayIcons
import org.cyretia.android.ui.overlay.OverlayTheme
import org.cyretia.android.ui.theme.LocalOromoColors
import org.cyretia.android.ui.theme.OromoColors
import org.cyretia.android.ui.theme.OromoIcons

/** Sample sentence the drawer items are cut from. */
private const val SAMPLE = "Har'a qilleesa gaarii dha, dhugga dubbachuun barrata gaarii taasisa"

/** The three flagged words of [SAMPLE], in offset order. */
private val sampleItems = listOf(
    sampleItem("qilleesa", WordStatus.ERROR, listOf("qilleensa", "qilleessa")),
    sampleItem("dhugga", WordStatus.ERROR, listOf("dhugaa", "dhuguu", "dhugee", "dhugoo", "dhugaan")),
    sampleItem("barrata", WordStatus.WARN, listOf("barata", "barataa")),
)

/**
 * The catalog page named [page]; unknown names show the index.
 */
@Composable
fun CatalogPage(page: String, dark: Boolean?, onOpen: (String) -> Unit = {}) {
    OverlayTheme(dark) {
        // The colors come from the theme that OverlayTheme provides, so all pages follow the
        // requested light or dark mode, or the default when dark is null.
        val c = LocalOromoColors.current
        Box(
            Modifier.fillMaxSize().background(c.surfaceSunken),
            contentAlignment = Alignment.TopStart,
        ) {
            // Drawer presets are matched first by the "drawer-" prefix plus the preset's slug, so
            // a preset named like a fixed page would win over that page.
            val sample = DrawerSample.entries.firstOrNull { "drawer-${it.slug}" == page }
            when {
                sample != null -> DrawerPage(sample)
                // Kit pages get a full-size Surface instead of the padded scrolling column, so
                // they handle their own layout and insets.
                page in kitPages -> Surface(
                    Modifier.fillMaxSize(),
                    color = c.surface,
                    contentColor = c.ink,
                ) { KitPage(page) }
                page == "tokens" -> Scrolling { TokensPage() }
                page == "icons" -> Scrolling { IconsPage() }
                page == "pill" -> Scrolling { PillPage() }
                page == "popups" -> Scrolling { PopupsPage() }
                page == "welcome-cards" -> Scrolling { WelcomeCardsPage() }
                else -> Scrolling { IndexPage(onOpen) }
            }
        }
    }
}

/** A padded scrolling column for a catalog page. */
@Composable
private fun Scrolling(content: @Composable () -> Unit) {
    // Order matters: safe-drawing padding comes before the scroll so the scrolling area stays
    // clear of system bars, and the 16 dp padding comes after it so it pads the scrolled content,
    // not the viewport.
    Column(
        Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) { content() }
}

/** A small muted caption naming the sample beside it. */
@Composable
private fun Caption(text: String) = Text(
    text,
    color = LocalOromoColors.current.inkMuted,
    fontSize = 12.sp,
    fontWeight = FontWeight.Medium,
)

/**
 * Lists each name in Catalog.pages as a full-width tappable row under a heading, and passes the
 * tapped name to onOpen, which is expected to call CatalogPage with it.
 */
@Composable
private fun IndexPage(onOpen: (String) -> Unit) {
    val c = LocalOromoColors.current
    Text("Design catalog", color = c.ink, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
    Catalog.pages.forEach { page ->
        Text(
            page,
            color = c.accentText,
            fontSize = 16.sp,
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onOpen(page) }
                .padding(vertical = 12.dp),
        )
    }
}

/** Every color role of [OromoColors] as a labelled swatch. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun TokensPage() {
    val c = LocalOromoColors.current
    // Keyed on the palette, so switching between light and dark rebuilds the swatches from the new
    // instance's values.
    val tokens = remember(c) {
        // Only primitive long fields are taken, each read as the raw bits of a color and rebuilt
        // with Color(ULong); fields of any other type are skipped.
        OromoColors::class.java.declaredFields
            .filter { it.type == Long::class.javaPrimitiveType }
            .map {
                // The fields are private, so reflection must lift access checks before getLong can
                // read them.
                it.isAccessible = true
                it.name to Color(it.getLong(c).toULong())
            }
    }
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        tokens.forEach { (name, color) ->
            Column(Modifier.width(100.dp)) {
                Box(
                    Modifier.fillMaxWidth().size(48.dp).background(color, RoundedCornerShape(8.dp))
                        .border(1.dp, c.line, RoundedCornerShape(8.dp)),
                )
                Caption(name)
            }
        }
    }
}

/** Both icon sets, found by reflection and sorted by name within each set. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun IconsPage() {
    val c = LocalOromoColors.current
    // Not keyed, so the list is built once per composition. Each set is sorted on its own and the
    // two are then joined, so OverlayIcons entries all come before OromoIcons entries.
    val icons = remember {
        listOf(OverlayIcons, OromoIcons).flatMap { owner ->
            owner.javaClass.declaredMethods
                .filter { it.returnType == ImageVector::class.java && it.parameterCount == 0 }
                .filter { it.name.startsWith("get") }
                .map { it.name.removePrefix("get").replaceFirstChar { ch -> ch.lowercase(Locale.ROOT) } to (it.invoke(owner) as ImageVector) }
                .sortedBy { it.first }
        }
    }
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        icons.forEach { (name, icon) ->
            Column(Modifier.width(64.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // Plain icons are tinted with the ink color so they all show in one tone.
                Icon(icon, name, Modifier.size(24.dp), c.ink)
                Caption(name)
            }
        }
        // The shield is tinted in place, so it is shown per state rather than
        // once in one colour.
        listOf("error" to c.error, "warn" to c.warn, "unknown" to c.unknown).forEach { (name, color) ->
            Column(Modifier.width(76.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // Color.Unspecified tells Icon to apply no tint, so the colors that shield(color)
                // builds into the vector stay as they are.
                Icon(OverlayIcons.shield(color), name, Modifier.size(24.dp), Color.Unspecified)
                Caption("shield $name")
            }
        }
    }
}

/**
 * Every state the pill can show, each beside its name. Its callbacks do
 * nothing here.
 */
@Composable
private fun PillPage() {
    // The category label is read once and shared by every model that shows issues.
    val error = stringResource(R.string.pill_cat_error)
    listOf(
        "idle" to PillModel(BadgeState.CLEAN),
        "checking" to PillModel(BadgeState.CHECKING),
        "issues" to PillModel(BadgeState.ISSUES, 3, error, "qilleesa", "qilleensa"),
        "issues 9+" to PillModel(BadgeState.ISSUES, 12, error, "dhugga", "dhugaa"),
        "unknown only" to PillModel(BadgeState.UNKNOWN, 1, error, "barrata", null),
        "unknown with server fix" to PillModel(BadgeState.UNKNOWN, 1, error, "barrata", "barata"),
        "check failed" to PillModel(BadgeState.OFFLINE, failure = FailureKind.NO_INTERNET),
        "paused" to PillModel(BadgeState.PAUSED),
        "just applied" to PillModel(BadgeState.ISSUES, 2, error, "dhugga", "dhugaa", justApplied = true),
    ).forEach { (name, model) ->
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // All five pill callbacks are empty lambdas, so tapping or dragging a sample changes
            // nothing.
            Pill(model, {}, {}, {}, {}, {})
            Caption(name)
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.CenterVertically) {
        // Both looks of the drag target are shown side by side: idle, and hot while the pill
        // hovers over it.
        DismissTarget(hot = false)
        DismissTarget(hot = true)
        Caption("drag target, pill over it")
    }
}

/** The pill's popups, each under a caption. */
@Composable
private fun PopupsPage() {
    // Each popup is drawn inline under its caption, with fixed sample text and flags, rather than
    // anchored to a pill.
    Caption("first-appearance hint")
    Tooltip("3 mistakes", visible = true, hint = true, arrow = ArrowSide(false, true))
    Caption("status tooltip: a failed check says why")
    Tooltip(stringResource(R.string.pill_err_no_internet), visible = true, arrow = ArrowSide(true, false))
    Caption("long-press menu")
    QuickMenu({}, {})
    Caption("after the pill is dropped on the ×")
    SkipToast { }
}

/** Each [DemoCard] under its name. */
@Composable
private fun WelcomeCardsPage() {
    // Every DemoCard entry is shown in declaration order, captioned with its lowercased enum name,
    // at 80% of the page width.
    DemoCard.entries.forEach { card ->
        Caption(card.name.lowercase())
        DemoCardView(card, false, Modifier.fillMaxWidth(0.8f))
    }
}

/** The drawer in the state of [sample], sized to the measured screen height. */
@Composable
private fun DrawerPage(sample: DrawerSample) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The available height is converted to pixels, so the drawer's peek and expanded heights
        // match the device the way the app sizes them.
        val screen = with(LocalDensity.current) { maxHeight.roundToPx() }
        // Keyed on both the preset and the pixel height, so a resize or rotation rebuilds the
        // state with new heights.
        val state = remember(sample, screen) { drawerState(sample, screen) }
        ReviewDrawer(state, rememberLazyListState(), NoActions)
    }
}

/** The drawer state of one [DrawerSample], sized to [screen] like the app's. */
private fun drawerState(sample: DrawerSample, screen: Int): DrawerState {
    // Every preset starts from one baseline: all three sample items, focus on "dhugga", and the
    // sheet at the peek stop. Each when branch changes only what makes its state differ.
    val state = DrawerState()
    state.screenPx = screen
    // With a 2000 px screen, the drawer peeks at 800 px and expands to 1800 px.
    state.peekPx = (screen * 0.4f).toInt()
    state.expandedPx = (screen * 0.9f).toInt()
    state.items = sampleItems
    state.focusedKey = "dhugga"
    state.stop = SheetStop.PEEK
    when (sample) {
        DrawerSample.PEEK -> Unit
        DrawerSample.EXPANDED -> state.stop = SheetStop.EXPANDED
        DrawerSample.WARN -> state.focusedKey = "barrata"
        DrawerSample.UNKNOWN -> {
            state.items = listOf(sampleItem("barrata", WordStatus.UNKNOWN, emptyList()))
            state.focusedKey = "barrata"
        }
        DrawerSample.LOADING -> {
            // "dhugga" loses its suggestions so it shows as still loading; the other two keep at
            // most two, which leaves the current samples unchanged because each already has two.
            state.items = state.items.map { it.copy(suggestions = if (it.key == "dhugga") emptyList() else it.suggestions.take(2)) }
            state.loading = true
        }
        DrawerSample.FAILED -> {
            state.items = state.items.map { if (it.key == "dhugga") it.copy(suggestions = emptyList()) else it }
            state.failed = true
        }
        DrawerSample.WRITING -> state.writing = true
        DrawerSample.APPLIED -> state.items = state.items.map { if (it.key == "qilleesa") it.copy(applied = "qilleensa") else it }
        DrawerSample.STALE -> state.items = state.items.map { if (it.key == "dhugga") it.copy(note = ItemNote.STALE) else it }
        DrawerSample.REJECTED -> state.items = state.items.map { if (it.key == "dhugga") it.copy(note = ItemNote.REJECTED) else it }
        DrawerSample.OFFLINE -> state.banner = DrawerBanner.OFFLINE
        DrawerSample.PAUSED -> state.banner = DrawerBanner.PAUSED
        DrawerSample.NOTICE -> state.banner = DrawerBanner.UNDO_NOTICE
        DrawerSample.TOAST -> {
            // The toast takes the last item before it is dropped. If the two lines were swapped,
            // the toast would capture "dhugga" instead of "barrata".
            state.toast = DrawerToast("barrata", state.items.last(), index = 2)
            state.items = state.items.dropLast(1)
        }
        DrawerSample.ALL_CLEAR -> {
            state.items = emptyList()
            state.allClear = true
        }
    }
    // These two values are set after the when because only the EXPANDED branch moves the stop. For
    // example, a 2000 px EXPANDED preset ends as full-window at 1800 px, and every other preset
    // stays at 800 px.
    state.fullWindow = state.stop == SheetStop.EXPANDED
    state.heightPx = (if (state.stop == SheetStop.EXPANDED) state.expandedPx else state.peekPx).toFloat()
    return state
}

/**
 * Offsets come from the first match of the word in SAMPLE, so "qilleesa" spans 6 to 14. The
 * flagged word uses the same text for both of its word fields and an empty context window on each
 * side.
 */
private fun sampleItem(word: String, status: WordStatus, suggestions: List<String>): DrawerItem {
    val start = SAMPLE.indexOf(word)
    return DrawerItem(
        flagged = FlaggedWord(word, word, start, start + word.length, status, ContextWindow(emptyList(), emptyList())),
        snippet = snippet(SAMPLE, start, start + word.length),
        suggestions = suggestions,
    )
}
