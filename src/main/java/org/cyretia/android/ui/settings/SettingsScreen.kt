/*
 * Builds the settings landing screen and its language picker in Jetpack Compose. Most rows only
 * report a tap through onOpen with a SettingsDetail value, and the caller decides what to show.
 * The blocked-apps count is read from the shared preferences, and the account row changes with the
 * AuthState it is given. The language choice goes from SettingsScreen's local state into
 * LanguageDialog, comes back through onApply, and is then passed to AppLanguage.apply. The privacy
 * row is added only when PRIVACY_POLICY_URL is non-null.
 */
package org.cyretia.android.ui.settings

import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Resources
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.cyretia.android.BuildConfig
import org.cyretia.android.R
import org.cyretia.android.auth.AuthState
import org.cyretia.android.policy.DEFAULT_DENYLIST
import org.cyretia.android.ui.app.SettingsDetail
import org.cyretia.android.ui.components.ButtonKind
import org.cyretia.android.ui.components.ListGroup
import org.cyretia.android.ui.components.ListRow
import org.cyretia.android.ui.components.OromoButton
import org.cyretia.android.ui.components.OromoDialog
import org.cyretia.android.ui.components.RadioGroup
import org.cyretia.android.ui.components.RadioRow
import org.cyretia.android.ui.components.TopBar
import org.cyretia.android.ui.components.Trailing
import org.cyretia.android.ui.theme.LocalOromoColors
import org.cyretia.android.ui.theme.OromoIcons
import org.cyretia.android.ui.theme.OromoType

// Settings landing page: a top bar, a group with language / blocked apps / account, a second group
// with the optional battery row, feedback, privacy policy and about, and a footer caption.

@Composable
fun SettingsScreen(
    prefs: SharedPreferences,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    account: AuthState = AuthState.Anonymous,
    onOpen: (SettingsDetail) -> Unit = {},
    showBattery: Boolean = false,
) {
    // The context is taken once per composition and used later by click lambdas: to launch the
    // privacy-policy browser intent and to apply a new language.
    val context = LocalContext.current
    // Counts the stored package set, or DEFAULT_DENYLIST when the key is absent. A fresh install
    // therefore shows the default list's size, not zero, while a stored empty set shows 0. The
    // lambda is remembered so the same function instance is passed to rememberPref on every
    // recomposition.
    val countBlocked = remember {
        { p: SharedPreferences ->
            (p.getStringSet("denylist.packages", null) ?: DEFAULT_DENYLIST).size
        }
    }
    // The key here must match the one read inside countBlocked, or the count would track a
    // different preference than the one it reads.
    val blocked = rememberPref(prefs, "denylist.packages", countBlocked)
    // Kept in local state so the row label updates as soon as the dialog applies a change.
    var language by remember { mutableStateOf(AppLanguage.current()) }
    // Saveable state, so an open language dialog stays open across a configuration change such as
    // rotation.
    var choosingLanguage by rememberSaveable { mutableStateOf(false) }
    val c = LocalOromoColors.current

    // Status-bar padding goes on the outer column so the top bar stays clear of the status bar and
    // does not scroll.
    Column(
        modifier = modifier.fillMaxSize().background(c.surface).statusBarsPadding(),
    ) {
        TopBar(stringResource(R.string.settings_title), onBack = onBack)

        // Navigation-bar padding sits inside the scrolling column, so the last rows and the footer
        // can scroll above the navigation bar instead of being clipped under it.
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(top = 8.dp, bottom = 16.dp),
        ) {
            ListGroup(
                rows = listOf<@Composable () -> Unit>(
                    {
                        ListRow(
                            title = stringResource(R.string.set_language_title),
                            supporting = languageLabel(language),
                            icon = OromoIcons.translate,
                            trailing = Trailing.Chevron,
                            onClick = { choosingLanguage = true },
                        )
                    },
                    {
                        ListRow(
                            title = stringResource(R.string.settings_blocked_title),
                            supporting = pluralStringResource(
                                R.plurals.set_blocked_value,
                                blocked,
                                blocked,
                            ),
                            icon = OromoIcons.block,
                            trailing = Trailing.Chevron,
                            onClick = { onOpen(SettingsDetail.BLOCKED) },
                        )
                    },
                    {
                        // The safe cast gives null for every state other than SignedIn, so all
                        // those states fall through to the sign-in row.
                        val signedIn = account as? AuthState.SignedIn
                        if (signedIn != null) {
                            ListRow(
                                title = signedIn.email ?: stringResource(R.string.account_state_signed_in_unknown),
                                supporting = stringResource(R.string.set_account_signed_in),
                                trailing = Trailing.Chevron,
                                leading = { AccountAvatar(signedIn) },
                                onClick = { onOpen(SettingsDetail.ACCOUNT) },
                            )
                        } else {
                            ListRow(
                                title = stringResource(R.string.sign_in_google),
                                supporting = stringResource(R.string.set_account_signed_out),
                                icon = OromoIcons.person,
                                trailing = Trailing.Chevron,
                                onClick = { onOpen(SettingsDetail.ACCOUNT) },
                            )
                        }
                    },
                ),
            )

            Spacer(Modifier.height(16.dp))

            // buildList lets rows be left out while keeping a fixed order: battery first when
            // shown, then feedback, privacy and about.
            ListGroup(
                rows = buildList<@Composable () -> Unit> {
                    // The OEM battery-saver row is shown only on a phone that needs it.
                    if (showBattery) {
                        add {
                            ListRow(
                                title = stringResource(R.string.oem_title),
                                icon = OromoIcons.batteryAlert,
                                trailing = Trailing.Chevron,
                                onClick = { onOpen(SettingsDetail.BATTERY) },
                            )
                        }
                    }
                    add {
                        ListRow(
                            title = stringResource(R.string.set_report_title),
                            supporting = stringResource(R.string.set_report_value),
                            icon = OromoIcons.chat,
                            trailing = Trailing.Chevron,
                            onClick = { onOpen(SettingsDetail.FEEDBACK) },
                        )
                    }
                    // Privacy policy: an external-link row, present only while PRIVACY_POLICY_URL is set.
                    PRIVACY_POLICY_URL?.let { url ->
                        add {
                            ListRow(
                                title = stringResource(R.string.disclosure_privacy_link),
                                icon = OromoIcons.policy,
                                trailing = Trailing.External,
                                onClick = {
                                    runCatching {
                                        // runCatching discards any exception from startActivity,
                                        // for example when no app can handle the link, so the tap
                                        // then does nothing instead of crashing.
                                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                                    }
                                },
                            )
                        }
                    }
                    add {
                        ListRow(
                            title = stringResource(R.string.set_about_title),
                            supporting = stringResource(R.string.set_about_value, BuildConfig.VERSION_NAME),
                            icon = OromoIcons.info,
                            trailing = Trailing.Chevron,
                            onClick = { onOpen(SettingsDetail.ABOUT) },
                        )
                    }
                },
            )

            // The footer is inside the scrolling column, so on short screens it scrolls together
            // with the rows.
            Text(
                text = stringResource(R.string.set_footer),
                modifier = Modifier.fillMaxWidth().padding(top = 24.dp),
                color = c.inkMuted,
                textAlign = TextAlign.Center,
                style = OromoType.caption,
            )
        }
    }

    // The dialog is composed outside the screen's Column and only while choosingLanguage is true.
    // Clearing the flag in onDismiss removes it.
    if (choosingLanguage) {
        // onApply updates the local language first, so the row subtitle changes right away, and
        // then persists and applies the choice through AppLanguage.apply.
        LanguageDialog(
            current = language,
            onDismiss = { choosingLanguage = false },
            onApply = {
                language = it
                AppLanguage.apply(context, it)
            },
        )
    }
}

/** The Settings-row label for the active [AppLanguage]. */
@Composable
internal fun languageLabel(language: AppLanguage) = when (language) {
    // The when is used as an expression, so it must cover every AppLanguage constant, and adding a
    // constant requires a branch here.
    AppLanguage.SYSTEM -> stringResource(R.string.set_theme_system)
    AppLanguage.ENGLISH -> stringResource(R.string.settings_language_en)
    AppLanguage.OROMO -> stringResource(R.string.settings_language_om)
}

/**
 * The language-picker dialog: radio choices held in local state (seeded from [current]) and applied only
 * on OK, and only if the choice differs from [current].
 */
@Composable
private fun LanguageDialog(
    current: AppLanguage,
    onDismiss: () -> Unit,
    onApply: (AppLanguage) -> Unit,
) {
    // The pending choice starts from current and survives configuration changes. It is forgotten
    // when the dialog leaves composition, so reopening starts again from current.
    var choice by rememberSaveable { mutableStateOf(current) }
    // Reads the device locale from the system resources rather than the app's possibly overridden
    // configuration, and names it in its own language. For a Spanish device locale this gives
    // "español", whatever language the app is using. It is computed once per dialog.
    val phone = remember {
        Resources.getSystem().configuration.locales[0].let { it.getDisplayLanguage(it) }
    }
    // The arguments are positional, so their order must follow OromoDialog's parameter order.
    OromoDialog(
        onDismiss,
        stringResource(R.string.set_language_title),
        {
            OromoButton(stringResource(R.string.set_cancel), onDismiss, kind = ButtonKind.TEXT)
            OromoButton(stringResource(R.string.set_ok), {
                // The dialog closes on OK in every case, and onApply runs only for a changed
                // choice. Pressing OK on the current language therefore just closes the dialog.
                onDismiss()
                if (choice != current) onApply(choice)
            }, kind = ButtonKind.TEXT)
        },
        OromoIcons.translate,
        stringResource(R.string.set_language_body),
    ) {
        RadioGroup {
            // Selecting an option changes only the local choice. Nothing is applied until OK.
            LanguageOptions(selected = choice, onSelect = { choice = it }, phoneLanguage = phone)
        }
    }
}

/**
 * One radio row per [AppLanguage], in declaration order. The system row names the phone's own
 * language ([phoneLanguage]), so the user sees what following the phone means.
 */
@Composable
internal fun LanguageOptions(
    selected: AppLanguage,
    onSelect: (AppLanguage) -> Unit,
    phoneLanguage: String,
) {
    AppLanguage.entries.forEach { language ->
        RadioRow(
            text = if (language == AppLanguage.SYSTEM) {
                stringResource(R.string.set_language_system_value, phoneLanguage)
            } else {
                languageLabel(language)
            },
            selected = language == selected,
            onClick = { onSelect(language) },
        )
    }
}

/** Privacy-policy link; null while unset, which hides the row. */
val PRIVACY_POLICY_URL: String? = "".ifEmpty { null }
