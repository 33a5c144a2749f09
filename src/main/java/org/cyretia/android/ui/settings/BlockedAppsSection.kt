/*
 * Shows the apps held in the denylist pref and lets the user unblock or add apps.
 * BlockedAppsScreen reads the stored package names and resolves their display names on an IO
 * thread. It sorts them into removable rows. A removal records the package in saveable state,
 * which shows an undo snackbar and starts a timer that clears it. The add button opens
 * AppPickerSheet, which loads launchable apps once and keeps the search text and selection across
 * recreation. It hands the drawing to AppPickerList, which hides packages that are already
 * blocked. AppTile draws each row's icon in both lists and loads it on IO.
 */
package org.cyretia.android.ui.settings

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalAccessibilityManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.cyretia.android.R
import org.cyretia.android.policy.Denylist
import org.cyretia.android.ui.components.ListGroup
import org.cyretia.android.ui.components.OromoButton
import org.cyretia.android.ui.components.OromoFab
import org.cyretia.android.ui.components.OromoSheet
import org.cyretia.android.ui.components.OromoSnackbar
import org.cyretia.android.ui.components.SearchField
import org.cyretia.android.ui.components.SheetHeader
import org.cyretia.android.ui.components.Spinner
import org.cyretia.android.ui.components.ToggleRow
import org.cyretia.android.ui.theme.LocalOromoColors
import org.cyretia.android.ui.theme.OromoDims
import org.cyretia.android.ui.theme.OromoIcons
import org.cyretia.android.ui.theme.OromoType

/**
 * The blocked apps, stored as package names in the denylist pref.
 *
 * Names are resolved for display only and never persisted, so a package whose app has since been
 * uninstalled still lists — it just shows its id.
 *
 * Removing an entry unblocks that app until it is added again; a snackbar offers to undo.
 */
@Composable
fun BlockedAppsScreen(
    denylist: Denylist,
    prefs: SharedPreferences,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val c = LocalOromoColors.current
    // The blocked package names come from the denylist.packages pref, mapped through
    // Denylist.snapshot. Everything below, from labels to row order to the picker's exclusions, is
    // derived from this value.
    val blocked = rememberPref(prefs, "denylist.packages") { Denylist.snapshot(it) }

    // Display names resolved so far, by package.
    var labels by remember { mutableStateOf(emptyMap<String, String>()) }
    // Keyed on blocked, so this reruns whenever the list changes. Only names not yet in labels are
    // looked up, so earlier results are reused. Entries for packages that were removed stay in the
    // map, but nothing reads them because lookups only go by blocked.
    LaunchedEffect(blocked) {
        val missing = blocked.filterNot(labels::containsKey)
        if (missing.isNotEmpty()) {
            // Resolution runs on the IO dispatcher, and its results are merged over the existing
            // map rather than replacing it.
            labels = labels + withContext(Dispatchers.IO) { LaunchableApps.labels(context, missing) }
        }
    }
    // A package with no resolved name is shown and sorted by its id. Sorting by the lowercased
    // label makes the order case-insensitive, so "maps" and "Mail" sit together under m.
    val apps = blocked.map { LaunchableApp(it, labels[it] ?: it) }.sortedBy { it.label.lowercase() }

    // Saveable, so an open picker survives a configuration change.
    var picking by rememberSaveable { mutableStateOf(false) }
    // Holds the package that was just removed, or null when no undo is on offer. Its name is kept
    // separately because the row, and with it the label, leaves the list at once.
    var unblocked by rememberSaveable { mutableStateOf<String?>(null) }
    var unblockedName by rememberSaveable { mutableStateOf("") }

    val a11y = LocalAccessibilityManager.current
    // Keyed on unblocked, so a second removal before the timeout relaunches the effect and
    // restarts the countdown for the new package. Clearing the value only hides the offer; the
    // entry stays removed.
    LaunchedEffect(unblocked) {
        if (unblocked == null) return@LaunchedEffect
        // The accessibility manager may lengthen the 5000 ms base for text with controls. Without
        // a manager, the plain 5000 ms applies.
        delay(
            a11y?.calculateRecommendedTimeoutMillis(UNBLOCK_UNDO_MS, containsText = true, containsControls = true)
                ?: UNBLOCK_UNDO_MS
        )
        unblocked = null
    }

    DetailList(
        stringResource(R.string.settings_blocked_title),
        onBack,
        modifier,
        {
            // Add button at the bottom end, with the undo snackbar after a removal.
            Column(
                Modifier.align(Alignment.BottomEnd).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.End,
            ) {
                // The add button sets picking, which composes AppPickerSheet below this layout.
                OromoFab(stringResource(R.string.set_blocked_add), OromoIcons.add, { picking = true })
                // Remove → undo.
                val removed = unblocked
                // removed is a local copy, so the undo lambda re-adds exactly this package even if
                // unblocked changes later. Undo also clears unblocked, which cancels the pending
                // timer.
                if (removed != null) {
                    OromoSnackbar(
                        stringResource(R.string.set_blocked_unblocked, unblockedName),
                        Modifier.fillMaxWidth(),
                        stringResource(R.string.settings_undo),
                        { denylist.add(removed); unblocked = null },
                    )
                }
            }
        },
    ) {
        Text(
            stringResource(R.string.set_blocked_intro),
            style = OromoType.body,
            color = c.inkMuted,
            modifier = Modifier.padding(start = 20.dp, end = 20.dp, bottom = 12.dp),
        )
        // Privacy reassurance.
        Row(
            modifier = Modifier
                .padding(horizontal = 16.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(c.accentSoft)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Icon(OromoIcons.lock, null, Modifier.size(20.dp), tint = c.onAccentSoft)
            Text(stringResource(R.string.set_blocked_note), style = OromoType.body, color = c.onAccentSoft)
        }
        // The empty state replaces the count header and the card. The intro and privacy note
        // always show.
        if (apps.isEmpty()) {
            Text(
                stringResource(R.string.set_blocked_empty),
                style = OromoType.body,
                color = c.inkMuted,
                modifier = Modifier.padding(start = 20.dp, top = 20.dp, end = 20.dp),
            )
        } else {
            // One grouped card of rows.
            Text(
                pluralStringResource(R.plurals.set_blocked_value, apps.size, apps.size),
                style = OromoType.section,
                color = c.accentText,
                modifier = Modifier.padding(start = 20.dp, top = 20.dp, end = 20.dp, bottom = 6.dp),
            )
            // keys and rows are built from the same sorted apps list, so the package at each
            // index matches its row.
            ListGroup(
                keys = apps.map(LaunchableApp::packageName),
                rows = apps.map { app ->
                    @Composable {
                        // The label and package are recorded before denylist.remove, so the
                        // snackbar has a name to show after the row is gone.
                        BlockedRow(
                            app = app,
                            onRemove = {
                                unblockedName = app.label
                                unblocked = app.packageName
                                denylist.remove(app.packageName)
                            },
                        )
                    }
                },
            )
        }
        Spacer(Modifier.height(96.dp)) // room for the add button over the last row
    }

    // blocked is passed as a set, so the picker's membership checks need no list scans. Each
    // picked package is added one by one.
    if (picking) {
        AppPickerSheet(
            blocked = blocked.toSet(),
            onBlock = { picked -> picked.forEach(denylist::add) },
            onDismiss = { picking = false },
        )
    }
}

/**
 * One blocked app: its icon tile, its name taking the free width, and a close button whose spoken
 * description includes the app name.
 */
@Composable
private fun BlockedRow(app: LaunchableApp, onRemove: () -> Unit) {
    val c = LocalOromoColors.current
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = OromoDims.listTallH)
            .padding(start = 16.dp, top = 8.dp, end = 4.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        AppTile(app)
        // Name only; the package id is not shown.
        Column(Modifier.weight(1f)) {
            Text(app.label, style = OromoType.bodyLg.copy(fontWeight = FontWeight.Medium), color = c.ink)
        }
        IconButton(onClick = onRemove) {
            Icon(
                OromoIcons.close,
                contentDescription = stringResource(R.string.settings_blocked_remove, app.label),
                tint = c.inkMuted,
            )
        }
    }
}

/** The app's own icon, loaded off the main thread. A flat monogram stands in until it arrives or
 *  when there is none. */
@Composable
private fun AppTile(app: LaunchableApp) {
    val context = LocalContext.current
    val c = LocalOromoColors.current
    // The icon is requested at the tile's real pixel size. For example, 40 dp at density 2.75
    // gives 110 px.
    val px = with(LocalDensity.current) { 40.dp.roundToPx() }
    // Keyed on the package, so a tile reused for another app starts back at null and shows the
    // monogram instead of the previous app's icon.
    var icon by remember(app.packageName) { mutableStateOf<ImageBitmap?>(null) }
    // Reloads only when the package changes. Density and context changes do not trigger a new
    // load.
    LaunchedEffect(app.packageName) {
        icon = loadIcon(context, app.packageName, px)
    }
    // A local copy lets the delegated state be smart-cast to non-null.
    val bitmap = icon
    if (bitmap != null) {
        Image(
            bitmap = bitmap,
            contentDescription = null,
            modifier = Modifier.size(40.dp),
        )
    } else {
        Box(
            Modifier.size(40.dp).clip(RoundedCornerShape(12.dp)).background(c.surfaceContainerHigh),
            contentAlignment = Alignment.Center,
        ) {
            // The monogram is the first character of the label, uppercased. When the label fell
            // back to the id, that is the id's first letter.
            Text(
                app.label.take(1).uppercase(),
                color = c.ink,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                style = OromoType.body,
            )
        }
    }
}

/**
 * Both the icon lookup and the bitmap conversion run on IO. A null from iconOf becomes null here,
 * which keeps the monogram.
 */
private suspend fun loadIcon(context: Context, packageName: String, px: Int): ImageBitmap? =
    withContext(Dispatchers.IO) { LaunchableApps.iconOf(context, packageName, px)?.asImageBitmap() }

/** How long the undo offer stays up. */
const val UNBLOCK_UNDO_MS = 5_000L

/**
 * Pick apps to block: searchable list, multi-select, "Block N". The result is package names. Apps
 * already blocked are filtered out rather than shown greyed.
 */
@Composable
fun AppPickerSheet(
    blocked: Set<String>,
    onBlock: (List<String>) -> Unit,
    onDismiss: () -> Unit,
    load: (Context) -> List<LaunchableApp> = LaunchableApps::list,
    io: kotlinx.coroutines.CoroutineDispatcher = Dispatchers.IO,
) {
    val context = LocalContext.current
    // Starts as null, so the list shows a spinner until load returns. load and io are parameters
    // that default to LaunchableApps::list and Dispatchers.IO.
    val apps by produceState<List<LaunchableApp>?>(null) {
        value = withContext(io) { load(context) }
    }
    var query by rememberSaveable { mutableStateOf("") }
    // A listSaver stores the selection as an ArrayList, so the chosen packages survive activity
    // recreation.
    var chosen by rememberSaveable(stateSaver = listSaver(save = { ArrayList(it) }, restore = { it })) { mutableStateOf(emptyList<String>()) }

    // Confirming calls the caller's onBlock first and then the sheet's own close, so the sheet
    // dismisses only after the apps are added.
    OromoSheet(onDismiss, false) { close ->
        SheetHeader(stringResource(R.string.set_blocked_add))
        AppPickerList(
            apps = apps,
            blocked = blocked,
            query = query,
            onQuery = { query = it },
            chosen = chosen,
            onChosen = { chosen = it },
            onBlock = { picked ->
                onBlock(picked)
                close()
            },
        )
    }
}

/** The list, search and confirm button of [AppPickerSheet]. Called in the [OromoSheet] column, so
 *  the list keeps its weight. */
@Composable
fun ColumnScope.AppPickerList(
    apps: List<LaunchableApp>?,
    blocked: Set<String>,
    query: String,
    onQuery: (String) -> Unit,
    chosen: List<String>,
    onChosen: (List<String>) -> Unit,
    onBlock: (List<String>) -> Unit,
) {
    val c = LocalOromoColors.current
    SearchField(
        query,
        onQuery,
        stringResource(R.string.settings_blocked_pick_search),
        Modifier.padding(start = 16.dp, end = 16.dp, bottom = 8.dp),
    )
    // weight(1f) gives the list all the height left between the search field and the confirm
    // button.
    Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        // A null apps value means loading is still running, while an empty list means loading
        // finished with nothing.
        when (val loaded = apps) {
            null -> {
                val spin = stringResource(R.string.loading)
                Spinner(Modifier.align(Alignment.Center).semantics { contentDescription = spin }, 24.dp)
            }
            else -> {
                // The query is trimmed, so a blank query shows every unblocked app. Matching is
                // case-insensitive against the label or the package id; for example, "mail"
                // matches a label "Gmail".
                val needle = query.trim()
                val visible = loaded.filter { app ->
                    app.packageName !in blocked &&
                        (needle.isEmpty() ||
                            app.label.contains(needle, ignoreCase = true) ||
                            app.packageName.contains(needle, ignoreCase = true))
                }
                // The no-match message is drawn above an empty LazyColumn that is still composed.
                if (visible.isEmpty()) {
                    Text(
                        stringResource(R.string.settings_blocked_pick_no_match),
                        style = OromoType.body,
                        color = c.inkMuted,
                        modifier = Modifier.padding(horizontal = 24.dp, vertical = 16.dp),
                    )
                }
                LazyColumn {
                    // Rows are keyed by package name, so names must be unique within the loaded
                    // list. Tapping a row toggles its package in or out of chosen, and the order
                    // of selection is kept.
                    items(visible, key = { it.packageName }) { app ->
                        // Name only; the package id is not shown.
                        ToggleRow(
                            label = app.label,
                            selected = app.packageName in chosen,
                            onClick = {
                                onChosen(if (app.packageName in chosen) chosen - app.packageName else chosen + app.packageName)
                            },
                            icon = { AppTile(app) },
                        )
                    }
                }
            }
        }
    }
    HorizontalDivider(thickness = 1.dp, color = c.line)
    // An empty selection is disabled but still shown.
    val picked = chosen.filterNot(blocked::contains)
    // With nothing picked, the button shows the none text and is disabled. Otherwise it shows a
    // plural count of the apps to block.
    OromoButton(
        text = if (picked.isEmpty()) stringResource(R.string.set_pick_none)
        else pluralStringResource(R.plurals.set_pick_block, picked.size, picked.size),
        onClick = { onBlock(picked) },
        large = true,
        enabled = picked.isNotEmpty(),
        modifier = Modifier.padding(start = 20.dp, top = 4.dp, end = 20.dp, bottom = 8.dp),
    )
}
