/*
 * Shows the personal dictionary: its words, a search over them, adding a word, removing one with
 * an undo offer, and export to or import from a text file picked through the system's document
 * picker. Words and their add info are read from the prefs through rememberPref, so every change,
 * from this screen or from typing elsewhere, redraws the list. Export and import run through
 * DictionaryTransfer, so a transfer finishes and reports even after this screen has gone, and its
 * status line shows here as a snackbar.
 */
package org.cyretia.android.ui.settings

import android.content.SharedPreferences
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalAccessibilityManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import org.cyretia.android.R
import org.cyretia.android.policy.PersonalDict
import org.cyretia.android.policy.WordInfo
import org.cyretia.android.policy.WordSource
import org.cyretia.android.ui.components.ButtonKind
import org.cyretia.android.ui.components.FieldFrame
import org.cyretia.android.ui.components.ListGroup
import org.cyretia.android.ui.components.ListRow
import org.cyretia.android.ui.components.OromoButton
import org.cyretia.android.ui.components.OromoDialog
import org.cyretia.android.ui.components.OromoFab
import org.cyretia.android.ui.components.OromoSnackbar
import org.cyretia.android.ui.components.SearchField
import org.cyretia.android.ui.components.SectionHeader
import org.cyretia.android.ui.inAppLanguage
import org.cyretia.android.ui.theme.LocalOromoColors
import org.cyretia.android.ui.theme.OromoDims
import org.cyretia.android.ui.theme.OromoIcons
import org.cyretia.android.ui.theme.OromoType

/** How long the undo offer for a removed word, and a transfer's status line, stay up. */
private const val DICT_SNACK_MS = 5_000L

/**
 * "My dictionary": the words CyreTia never flags, searchable, with add, remove (undoable),
 * export and import. [back] leaves the screen.
 */
@Composable
fun DictionaryTab(
    prefs: SharedPreferences,
    back: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = LocalOromoColors.current
    // The transfer outlives the screen, so it gets the application context, resolving its status
    // line in the in-app language.
    val appContext = LocalContext.current.applicationContext.inAppLanguage()
    val dict = remember(prefs) { PersonalDict(prefs) }
    // Both reads follow their own key, so an added, removed or imported word redraws the list.
    val words = rememberPref(prefs, PersonalDict.PREF_KEY) { PersonalDict.all(it).sorted() }
    val info = rememberPref(prefs, PersonalDict.INFO_KEY) { PersonalDict.info(it) }
    var query by rememberSaveable { mutableStateOf("") }
    val visible = words.matching(query)
    var adding by rememberSaveable { mutableStateOf(false) }
    // The word just removed with its add info, so undo can put both back; null when no undo is on
    // offer.
    var removed by remember { mutableStateOf<Pair<String, WordInfo?>?>(null) }
    val busy by DictionaryTransfer.busy.collectAsState()
    val result by DictionaryTransfer.result.collectAsState()

    val exporter = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument(DictFile.MIME)) { uri ->
        // A cancelled picker gives null and starts nothing.
        if (uri != null) DictionaryTransfer.run(Dispatchers.IO) { exportTo(appContext, uri, dict) }
    }
    val importer = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) DictionaryTransfer.run(Dispatchers.IO) { importFrom(appContext, uri, dict) }
    }
    val startExport = { if (!busy) exporter.launch(DictFile.DEFAULT_NAME) }
    val startImport = { if (!busy) importer.launch(arrayOf(DictFile.MIME)) }

    val a11y = LocalAccessibilityManager.current
    val snackMs = a11y?.calculateRecommendedTimeoutMillis(DICT_SNACK_MS, containsText = true, containsControls = true)
        ?: DICT_SNACK_MS
    // A second removal before the timeout relaunches the effect and restarts the countdown.
    LaunchedEffect(removed) {
        if (removed == null) return@LaunchedEffect
        delay(snackMs)
        removed = null
    }
    // Keyed on the result's time as well, so a second transfer with the same message restarts the
    // countdown; forget clears the held result once it has been shown.
    LaunchedEffect(result, DictionaryTransfer.resultAtMs) {
        if (result == null) return@LaunchedEffect
        delay(snackMs)
        DictionaryTransfer.forget()
    }

    DetailList(
        title = stringResource(R.string.nav_dictionary),
        onBack = back,
        modifier = modifier,
        stickyBottom = {
            Column(
                Modifier.align(Alignment.BottomEnd).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.End,
            ) {
                OromoFab(stringResource(R.string.set_dict_fab), OromoIcons.add, { adding = true })
                result?.let { message -> OromoSnackbar(message, Modifier.fillMaxWidth()) }
                // A local copy, so undo restores exactly this word even if removed changes later.
                removed?.let { (word, wordInfo) ->
                    OromoSnackbar(
                        stringResource(R.string.settings_removed),
                        Modifier.fillMaxWidth(),
                        stringResource(R.string.settings_undo),
                        { dict.restore(word, wordInfo); removed = null },
                    )
                }
            }
        },
    ) {
        Text(
            stringResource(R.string.set_dict_help),
            style = OromoType.body,
            color = c.inkMuted,
            modifier = Modifier.padding(start = 20.dp, end = 20.dp, bottom = 12.dp),
        )
        if (words.isEmpty()) {
            // The empty state offers an import in place of the list and its options.
            Column(
                Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 24.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(stringResource(R.string.set_dict_empty_title), style = OromoType.title, color = c.ink)
                Text(stringResource(R.string.set_dict_empty_body), style = OromoType.body, color = c.inkMuted)
                Spacer(Modifier.height(8.dp))
                OromoButton(
                    text = stringResource(if (busy) R.string.set_dict_working else R.string.set_dict_empty_import),
                    onClick = startImport,
                    kind = ButtonKind.TONAL,
                    enabled = !busy,
                )
            }
        } else {
            SearchField(
                query,
                { query = it },
                stringResource(R.string.set_dict_search),
                Modifier.padding(start = 16.dp, end = 16.dp, bottom = 8.dp),
            )
            // A blank query counts every word; a search counts its matches.
            Text(
                if (query.isBlank()) pluralStringResource(R.plurals.set_dict_count, words.size, words.size)
                else pluralStringResource(R.plurals.set_dict_count_filtered, visible.size, visible.size),
                style = OromoType.section,
                color = c.accentText,
                modifier = Modifier.padding(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 6.dp),
            )
            if (visible.isEmpty()) {
                Text(
                    stringResource(R.string.settings_dict_no_match),
                    style = OromoType.body,
                    color = c.inkMuted,
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
                )
            } else {
                ListGroup(
                    keys = visible,
                    rows = visible.map { word ->
                        @Composable {
                            WordRow(word, info[word], onRemove = {
                                // The info is taken before the removal drops it with the word.
                                removed = word to info[word]
                                dict.remove(word)
                            })
                        }
                    },
                )
            }
            SectionHeader(stringResource(R.string.set_dict_more))
            // While a transfer runs both rows say so and take no taps.
            ListGroup(
                rows = listOf<@Composable () -> Unit>(
                    {
                        ListRow(
                            title = stringResource(R.string.set_dict_export),
                            supporting = stringResource(if (busy) R.string.set_dict_working else R.string.set_dict_export_detail),
                            onClick = if (busy) null else startExport,
                        )
                    },
                    {
                        ListRow(
                            title = stringResource(R.string.set_dict_import),
                            supporting = stringResource(if (busy) R.string.set_dict_working else R.string.set_dict_import_detail),
                            onClick = if (busy) null else startImport,
                        )
                    },
                ),
            )
        }
        Spacer(Modifier.height(96.dp)) // room for the add button over the last row
    }

    if (adding) {
        AddWordDialog(dict, onDismiss = { adding = false })
    }
}

/** One word: the word, when and how it was added, and a remove button naming the word. */
@Composable
private fun WordRow(word: String, info: WordInfo?, onRemove: () -> Unit) {
    val c = LocalOromoColors.current
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = OromoDims.listH)
            .padding(start = 16.dp, top = 8.dp, end = 4.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Column(Modifier.weight(1f)) {
            Text(word, style = OromoType.bodyLg.copy(fontWeight = FontWeight.Medium), color = c.ink)
            // A word stored without info, such as one restored without it, shows no second line.
            if (info != null) {
                Text("${sourceLabel(info.source)} · ${whenLabel(info.addedAtMs)}", style = OromoType.body, color = c.inkMuted)
            }
        }
        IconButton(onClick = onRemove) {
            Icon(
                OromoIcons.delete,
                contentDescription = stringResource(R.string.settings_dict_remove, word),
                tint = c.inkMuted,
            )
        }
    }
}

/** How the word came in; the when has no else, so a new source needs a label here. */
@Composable
private fun sourceLabel(source: WordSource): String = stringResource(
    when (source) {
        WordSource.TYPED -> R.string.set_dict_added
        WordSource.DRAWER -> R.string.set_dict_added_drawer
        WordSource.IMPORT -> R.string.set_dict_added_import
    },
)

/**
 * When the word was added, by calendar day in the phone's time zone: today, yesterday, up to six
 * days ago, then the date itself.
 */
@Composable
private fun whenLabel(addedAtMs: Long): String {
    val zone = ZoneId.systemDefault()
    val added = Instant.ofEpochMilli(addedAtMs).atZone(zone).toLocalDate()
    val days = ChronoUnit.DAYS.between(added, LocalDate.now(zone)).toInt()
    return when {
        days <= 0 -> stringResource(R.string.set_dict_when_today)
        days == 1 -> stringResource(R.string.set_dict_when_yesterday)
        days < 7 -> pluralStringResource(R.plurals.set_dict_when_days, days, days)
        else -> {
            val locale = LocalContext.current.resources.configuration.locales[0]
            stringResource(
                R.string.set_dict_when_date,
                added.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(locale)),
            )
        }
    }
}

/** The problem's message; the when has no else, so a new problem needs a message here. */
@Composable
private fun problemText(problem: WordProblem): String = stringResource(
    when (problem) {
        WordProblem.SPACES -> R.string.set_dict_err_space
        WordProblem.NOT_A_WORD -> R.string.settings_dict_invalid
        WordProblem.KNOWN -> R.string.set_dict_err_known
    },
)

/**
 * Asks for one new word. Add checks it with [wordProblem]: a problem shows under the field and
 * keeps the dialog open, a good word is added as typed by the user and closes it.
 */
@Composable
private fun AddWordDialog(dict: PersonalDict, onDismiss: () -> Unit) {
    val c = LocalOromoColors.current
    var word by rememberSaveable { mutableStateOf("") }
    // Cleared on every edit, so the message only ever describes the text that was checked.
    var problem by remember { mutableStateOf<WordProblem?>(null) }
    var focused by remember { mutableStateOf(false) }

    fun add() {
        if (word.isBlank()) return
        problem = wordProblem(word, dict)
        if (problem == null) {
            dict.add(word)
            onDismiss()
        }
    }

    val label = stringResource(R.string.set_dict_field)
    OromoDialog(
        onDismiss = onDismiss,
        title = stringResource(R.string.settings_dict_add),
        buttons = {
            OromoButton(stringResource(R.string.set_cancel), onDismiss, kind = ButtonKind.TEXT)
            OromoButton(stringResource(R.string.settings_dict_add_button), ::add, kind = ButtonKind.TEXT, enabled = word.isNotBlank())
        },
    ) {
        FieldFrame(
            label = label,
            focused = focused,
            help = problem?.let { problemText(it) },
            error = problem != null,
        ) {
            // Capitalisation and autocorrect are off, so the word is kept exactly as typed.
            BasicTextField(
                value = word,
                onValueChange = { word = it; problem = null },
                singleLine = true,
                textStyle = OromoType.bodyLg.copy(color = c.ink),
                cursorBrush = SolidColor(c.accent),
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.None,
                    autoCorrectEnabled = false,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(onDone = { add() }),
                modifier = Modifier
                    .fillMaxWidth()
                    .onFocusChanged { focused = it.isFocused }
                    .semantics { contentDescription = label },
            )
        }
    }
}
