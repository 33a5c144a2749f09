/*
 * Builds the Home tab: homeState reduces consent, service health, pause, limit and remote-config
 * flags to one HomeState by fixed priority, and HomeScreen supplies those flags from
 * SharedPreferences. Each preference-backed value is re-read through rememberPref on its key.
 * Separate rememberNow clocks tick toward the pause end, the limit end, the remote view's validity
 * end and the next usage reset, so a passing deadline changes the state without any new write.
 * Hero turns the chosen state into a live announcement, a title, a body and at most one action
 * block. The cards below add quick actions, remote notices, the demo and links. Actions write back
 * through PauseController and RemoteConfig, and the preference re-reads carry those changes back
 * into the state.
 */
package org.cyretia.android.ui

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.text.NumberFormat
import org.cyretia.android.BuildConfig
import org.cyretia.android.R
import org.cyretia.android.auth.AuthState
import org.cyretia.android.health.HealthSnapshot
import org.cyretia.android.health.HealthState
import org.cyretia.android.net.RemoteConfig
import org.cyretia.android.net.RemoteView
import org.cyretia.android.onboarding.ConsentState
import org.cyretia.android.policy.LimitReached
import org.cyretia.android.policy.PauseController
import org.cyretia.android.policy.PersonalDict
import org.cyretia.android.policy.Usage
import org.cyretia.android.policy.UsageStore
import org.cyretia.android.ui.app.SettingsDetail
import org.cyretia.android.ui.badge.Logo
import org.cyretia.android.ui.components.HomeBar
import org.cyretia.android.ui.components.ButtonKind
import org.cyretia.android.ui.components.ListRow
import org.cyretia.android.ui.components.OromoButton
import org.cyretia.android.ui.components.OromoSwitch
import org.cyretia.android.ui.components.Tag
import org.cyretia.android.ui.components.Trailing
import org.cyretia.android.ui.components.UsageMeter
import org.cyretia.android.ui.settings.formatPauseEnd
import org.cyretia.android.ui.settings.rememberNow
import org.cyretia.android.ui.settings.rememberPref
import org.cyretia.android.ui.theme.LocalOromoColors
import org.cyretia.android.ui.theme.OromoColors
import org.cyretia.android.ui.theme.OromoIcons
import org.cyretia.android.ui.theme.OromoType

/** Usage fraction from which the meter shows its warning look. */
private const val NEAR_LIMIT = 0.9f

/** Picks the Home hero state; earlier conditions win over later ones. */
fun homeState(
    consent: ConsentState,
    health: HealthState,
    paused: Boolean,
    limited: Boolean = false,
    update: Boolean = false,
    serverPaused: Boolean = false,
): HomeState = when {
    // Consent is checked first, so a pending or outdated agreement hides every other state; for
    // example PENDING with health DISABLED and paused true still gives AGREE_FIRST.
    consent == ConsentState.PENDING -> HomeState.AGREE_FIRST
    consent == ConsentState.OUTDATED -> HomeState.AGREE_AGAIN
    // An update outranks the health checks, so the update prompt shows even while the service is
    // off or not bound.
    update -> HomeState.UPDATE
    // The off states outrank server pause, limit and local pause; for example DISABLED with
    // limited true gives OFF_DISABLED.
    health == HealthState.ENABLED_NOT_BOUND -> HomeState.OFF_STOPPED
    health == HealthState.DISABLED -> HomeState.OFF_DISABLED
    // A server pause outranks both the user's limit and their own pause.
    serverPaused -> HomeState.SERVER_PAUSED
    limited -> HomeState.LIMIT
    // A local pause comes last; with limited and paused both true the result is LIMIT.
    paused -> HomeState.PAUSED
    else -> HomeState.ON
}

/** Home tab: the status hero, quick actions, remote cards, the demo card and
 *  the links to the dictionary and settings. */
@Composable
@Suppress("LongParameterList")
fun HomeScreen(
    prefs: SharedPreferences,
    consent: ConsentState,
    health: HealthSnapshot,
    account: AuthState,
    onReviewDisclosure: () -> Unit,
    onOpenAccessibilitySettings: () -> Unit,
    onOpenWords: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpen: (SettingsDetail) -> Unit,
    modifier: Modifier = Modifier,
    /** Opens the in-app demo. */
    onWatchDemo: () -> Unit = {},
    /** Opens the update surface; when null the store listing is opened. */
    onUpdate: (() -> Unit)? = null,
    /** Shows the force-stopped body in the off states. */
    forceStopped: Boolean = false,
    /** When this changes to a value above zero, the scroll container animates
     *  back to the top and [onStatusShown] is called. */
    showStatus: Int = 0,
    onStatusShown: () -> Unit = {},
    now: () -> Long = System::currentTimeMillis,
) {
    // The theme's color set, read from the composition local.
    val c = LocalOromoColors.current
    // This scroll state is shared by the inner scrolling column and the showStatus effect above
    // it.
    val scroll = rememberScrollState()
    // Scroll back to the status at the top when asked to show it.
    LaunchedEffect(showStatus) {
        // Zero is the default and requests nothing. The effect is keyed on the value itself, so
        // passing the same positive number again does not relaunch it; each new request needs a
        // different value.
        if (showStatus > 0) {
            scroll.animateScrollTo(0)
            // animateScrollTo suspends until the animation ends, so this callback runs once the
            // status is back in view.
            onStatusShown()
        }
    }
    // Pause state, re-read when the pause end changes; the clock ticks
    // towards its end.
    val pauseState = rememberPref(prefs, "pause.untilMs") { PauseController.state(it) }
    // isPaused and the pause-end text are both judged against this ticking time. It is keyed on
    // untilMs, so a new pause end restarts it.
    val nowMs = rememberNow(pauseState.untilMs, now)
    // This value is null for every account state other than SignedIn. It gates the usage meter
    // below.
    val signedIn = account as? AuthState.SignedIn
    // Daily/monthly limit, with its own clock towards the limit's end.
    val limit = rememberPref(prefs, "limit.until") {
        // The limit is evaluated against the wall clock at read time. A null result means no limit
        // has been reached.
        UsageStore.limitReached(it, now())
    }
    // With no limit the clock targets 0L, and limited is false regardless.
    val limitNow = rememberNow(limit?.untilMs ?: 0L, now)
    // The end must lie strictly after limitNow. With untilMs 1000 and limitNow 1000 this is false,
    // so the hero leaves LIMIT when the clock reaches the end, even though the stored value
    // remains.
    val limited = limit != null && limit.untilMs > limitNow
    // Sign-in is offered only when the account is neither signed in nor refreshing.
    val offerSignIn = account !is AuthState.SignedIn && account != AuthState.Refreshing
    // The remote view is rebuilt when a new config is stored or its validity ends.
    val remoteAt = rememberPref(prefs, "remote.at") { it.getLong("remote.at", 0L) }
    // This first view is built only for its untilMs, the moment its validity ends; remoteNow ticks
    // toward that moment.
    val remoteNow = rememberNow(RemoteConfig.view(prefs, BuildConfig.VERSION_NAME, now()).untilMs, now)
    // The view is rebuilt when a newer config is stored, which changes remote.at, or when
    // remoteNow passes the validity end. It is evaluated at remoteNow, so the view matches the
    // clock that triggered it.
    val remote = remember(remoteAt, remoteNow) { RemoteConfig.view(prefs, BuildConfig.VERSION_NAME, remoteNow) }
    // Every input feeds into homeState here. Pause is judged at nowMs, so the hero flips back to
    // ON when the clock passes the pause end.
    val state = homeState(consent, health.state, pauseState.isPaused(nowMs), limited, remote.update, remote.serverPaused)
    // Today's usage, re-read when it is stored or the day resets.
    val utcNow = rememberNow(UsageStore.nextReset(now()), now)
    val usageStored = rememberPref(prefs, "usage.at") { it.getLong("usage.at", 0L) }
    // Keyed on both the stored timestamp and the reset clock, so either a new write or a reset
    // produces fresh numbers.
    val usage = remember(usageStored, utcNow) { UsageStore.today(prefs, utcNow) }
    // Number of entries in the personal dictionary for the words row.
    val words = rememberPref(prefs, "personal_dict.words") { PersonalDict.all(it).size }
    // This is one controller per prefs instance. The hero switch resumes, or pauses until
    // Long.MAX_VALUE / 2 when switched off, and the quick action pauses for an hour. Each write
    // returns through the pause.untilMs re-read above.
    val pause = remember(prefs) { PauseController(prefs) }
    // Also the settings icon's content description.
    val settingsLabel = stringResource(R.string.nav_settings)

    // The outer column holds the fixed bar and the scrolling body. Status-bar padding sits here,
    // so the bar stays clear of the status bar while the body scrolls.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(c.surface)
            .statusBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The bar's trailing slot holds the settings button, which shares its label with the
        // settings link at the bottom.
        HomeBar(stringResource(R.string.app_name)) {
            IconButton(onClick = onOpenSettings) {
                Icon(OromoIcons.settings, contentDescription = settingsLabel, tint = c.ink)
            }
        }
        // Only this inner column scrolls. Navigation-bar padding is applied inside the scroll, so
        // the last card can scroll clear of the navigation bar.
        Column(
            modifier = Modifier
                .verticalScroll(scroll)
                .navigationBarsPadding()
                .padding(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // ─── Hero: the state, its live announcement and its action
            Hero(
                state = state,
                offEverywhere = pauseState.isOffEverywhere(),
                untilMs = pauseState.untilMs,
                nowMs = nowMs,
                forceStopped = forceStopped,
                onReviewDisclosure = onReviewDisclosure,
                onOpenAccessibilitySettings = onOpenAccessibilitySettings,
                onOpen = onOpen,
                onChecking = { on -> if (on) pause.resume() else pause.pauseUntil(PauseController.FOREVER) },
                limit = limit,
                limitNow = limitNow,
                onSignIn = if (offerSignIn) { { onOpen(SettingsDetail.ACCOUNT) } } else null,
                remote = remote,
                onUpdate = onUpdate,
                // The usage meter is shown only to signed-in users.
                usage = if (signedIn != null) usage else null,
            )
            // Quick actions while checking is on: pause for an hour, or open
            // the blocked words.
            if (state == HomeState.ON) {
                // Quick pause ends 3_600_000 ms after now(), which is 60 × 60 × 1000, one hour; a
                // pause at 10:00 ends at 11:00, and once re-read the state becomes PAUSED.
                QuickActions(
                    pauseLabel = stringResource(R.string.home_quick_pause),
                    skipLabel = stringResource(R.string.home_quick_skip),
                    onPause = { pause.pauseUntil(now() + PauseController.ONE_HOUR_MS) },
                    onSkip = { onOpen(SettingsDetail.BLOCKED) },
                )
            }
            // Update announcement, unless the hero already shows the update;
            // server message, unless the hero already shows the server pause.
            remote.available?.let { version ->
                if (state != HomeState.UPDATE) {
                    // Dismissal passes the version shown on the card, so it is tied to that
                    // specific version.
                    AnnounceCard(
                        version = version,
                        url = remote.url,
                        onUpdate = onUpdate,
                        onDismiss = { RemoteConfig.dismissLatest(prefs, version) },
                    )
                }
            }
            // The message text is shown as sent, and its id is what the dismiss call records.
            remote.message?.let { msg ->
                if (state != HomeState.SERVER_PAUSED) {
                    MessageCard(msg.text) { RemoteConfig.dismissMessage(prefs, msg.id) }
                }
            }
            // Demo card.
            WatchCard(
                title = stringResource(R.string.demo_watch),
                sub = stringResource(R.string.demo_watch_sub),
                tag = stringResource(R.string.home_demo_tag),
                onClick = onWatchDemo,
            )
            // Links to the dictionary (with its word count) and to settings.
            HomeLinks(
                listOf(
                    HomeLink(
                        title = stringResource(R.string.nav_dictionary),
                        supporting = if (words == 0) {
                            // A count of 0 uses the empty-dictionary title rather than a plural
                            // form for zero.
                            stringResource(R.string.set_dict_empty_title)
                        } else {
                            // The count is passed twice: once to choose the plural form and once
                            // as the format argument. In English, 1 picks the singular form and 5
                            // the plural.
                            pluralStringResource(R.plurals.home_words, words, words)
                        },
                        icon = OromoIcons.book2,
                        onClick = onOpenWords,
                    ),
                    HomeLink(
                        title = settingsLabel,
                        supporting = null,
                        icon = OromoIcons.settings,
                        onClick = onOpenSettings,
                    ),
                ),
            )
        }
    }
}

/**
 * Hero maps one HomeState to its strings and its action block. The when expressions over state are
 * exhaustive, so a new HomeState value must be handled in each of them.
 */
@Composable
private fun Hero(
    state: HomeState,
    offEverywhere: Boolean,
    untilMs: Long,
    nowMs: Long,
    forceStopped: Boolean,
    onReviewDisclosure: () -> Unit,
    onOpenAccessibilitySettings: () -> Unit,
    onOpen: (SettingsDetail) -> Unit,
    onChecking: (on: Boolean) -> Unit,
    limit: LimitReached?,
    limitNow: Long,
    onSignIn: (() -> Unit)?,
    remote: RemoteView,
    onUpdate: (() -> Unit)?,
    usage: Usage?,
) {
    val c = LocalOromoColors.current
    val context = LocalContext.current

    // The hero's look is chosen from the state alone.
    val look = heroLook(c, state)

    // This is the short announced text. PAUSED and SERVER_PAUSED share one announcement, as do
    // both off states and both consent states.
    val live = stringResource(
        when (state) {
            HomeState.ON -> R.string.home_live_on
            HomeState.PAUSED, HomeState.SERVER_PAUSED -> R.string.home_live_paused
            HomeState.OFF_STOPPED, HomeState.OFF_DISABLED -> R.string.home_live_off
            HomeState.LIMIT -> R.string.home_live_limit
            HomeState.UPDATE -> R.string.home_live_update
            HomeState.AGREE_FIRST, HomeState.AGREE_AGAIN -> R.string.home_live_agree
        },
    )
    val title = stringResource(
        when (state) {
            HomeState.ON -> R.string.home_on_title
            HomeState.PAUSED -> R.string.home_paused_title
            HomeState.SERVER_PAUSED -> R.string.home_server_paused_title
            HomeState.OFF_STOPPED, HomeState.OFF_DISABLED -> R.string.home_off_title
            // A monthly limit picks the month title; a null limit or monthly false picks the day
            // title.
            HomeState.LIMIT -> if (limit?.monthly == true) {
                R.string.home_limit_month_title
            } else {
                R.string.home_limit_day_title
            }
            HomeState.UPDATE -> R.string.home_update_title
            HomeState.AGREE_FIRST, HomeState.AGREE_AGAIN -> R.string.home_agree_title
        },
    )
    val body = when (state) {
        HomeState.ON -> stringResource(R.string.home_on_body)
        // An open-ended pause has no end to show. A timed pause formats untilMs relative to the
        // ticking nowMs.
        HomeState.PAUSED ->
            if (offEverywhere) {
                stringResource(R.string.home_paused_body_forever)
            } else {
                stringResource(
                    R.string.home_paused_body,
                    formatPauseEnd(context, untilMs, nowMs),
                )
            }
        // The server's own pause text is preferred when the remote view carries one.
        HomeState.SERVER_PAUSED -> remote.pauseText
            // Bundled fallback when the server sends no pause text.
            ?: stringResource(R.string.home_server_paused_body)
        HomeState.OFF_STOPPED, HomeState.OFF_DISABLED -> stringResource(
            when {
                // Force-stopped overrides both off bodies; otherwise the stopped and disabled
                // states keep separate texts.
                forceStopped -> R.string.status_force_stopped
                state == HomeState.OFF_STOPPED -> R.string.home_off_stopped_body
                else -> R.string.home_off_disabled_body
            },
        )
        // If no limit object exists, 0L is formatted as the end time.
        HomeState.LIMIT -> stringResource(
            R.string.home_limit_body,
            formatPauseEnd(context, limit?.untilMs ?: 0L, limitNow),
        )
        HomeState.UPDATE -> stringResource(R.string.home_update_body)
        HomeState.AGREE_FIRST -> stringResource(R.string.home_agree_first_body)
        HomeState.AGREE_AGAIN -> stringResource(R.string.home_agree_again_body)
    }
    // While consent is pending or outdated, the usage meter is hidden.
    val agreeing = state == HomeState.AGREE_FIRST || state == HomeState.AGREE_AGAIN

    HomeHero(
        look = look,
        live = live,
        title = title,
        body = body,
    ) {
        // The master switch while checking is on or paused.
        if (state == HomeState.ON || state == HomeState.PAUSED) {
            // The switch shows on only in ON. In PAUSED it shows off, and toggling it calls
            // onChecking(true), which resumes.
            HeroBlock { CheckingSwitch(on = state == HomeState.ON, onChange = onChecking) }
        }
        // The usage meter, except while consent is pending.
        if (usage != null && !agreeing) {
            HeroBlock { UsageMeterBlock(usage) }
        }
        when (state) {
            // A timed pause gets a resume control; an open-ended one does not.
            HomeState.PAUSED -> if (!offEverywhere) {
                HeroBlock { OromoButton(text = stringResource(R.string.home_resume), onClick = { onChecking(true) }) }
            }
            HomeState.UPDATE -> HeroBlock {
                // The label comes from update_open; clicking follows the rule in the next comment.
                OromoButton(
                    text = stringResource(R.string.update_open),
                    onClick = { onUpdate?.invoke() ?: openUpdate(context, remote.url) },
                )
            }
            // Sign-in is offered only to accounts that can sign in.
            HomeState.LIMIT -> if (onSignIn != null) {
                // onSignIn is null for signed-in or refreshing accounts, so no button appears for
                // them.
                HeroBlock { OromoButton(text = stringResource(R.string.limit_sign_in), onClick = onSignIn) }
            }
            // The fix button receives the state, the force-stopped flag, the
            // accessibility-settings callback, the colors and onOpen.
            HomeState.OFF_STOPPED, HomeState.OFF_DISABLED ->
                HeroBlock { GateFixButton(state, forceStopped, onOpenAccessibilitySettings, c, onOpen) }
            // Consent: open the disclosure to review and agree.
            HomeState.AGREE_FIRST, HomeState.AGREE_AGAIN -> HeroBlock {
                OromoButton(
                    text = stringResource(R.string.consent_review),
                    onClick = onReviewDisclosure,
                )
            }
            // These states add no extra block here; listing them keeps the when exhaustive.
            HomeState.ON, HomeState.SERVER_PAUSED -> Unit
        }
    }
}

/** The hero's usage meter: used/limit, a warning look from [NEAR_LIMIT] on,
 *  and the time of the next reset. */
@Composable
private fun UsageMeterBlock(usage: Usage) {
    val context = LocalContext.current
    // The formatter is remembered so it is not recreated on each recomposition. The integer
    // instance groups digits by the default locale, so 12000 becomes 12,000 in English.
    val format = remember { NumberFormat.getIntegerInstance() }
    // The fraction is used over limit as a float. 450 of 500 gives 0.9, which meets NEAR_LIMIT and
    // turns on the warning look.
    val fraction = usage.used.toFloat() / usage.limit
    // The reset time is computed from usage.atMs, the moment the usage was read, not from a live
    // clock.
    HeroMeter(
        label = stringResource(R.string.usage_today),
        value = stringResource(
            R.string.usage_value,
            format.format(usage.used),
            format.format(usage.limit),
        ),
        fraction = fraction,
        warning = fraction >= NEAR_LIMIT,
        subline = stringResource(
            R.string.usage_resets,
            formatPauseEnd(context, UsageStore.nextReset(usage.atMs), usage.atMs),
        ),
    )
}

/** Opens [url], or the store listing when there is none; failures are ignored. */
private fun openUpdate(context: Context, url: String?) {
    // runCatching swallows any exception from startActivity, such as when no app can handle the
    // view intent, so a failed open does nothing.
    runCatching {
        // With a null url the fixed store listing is opened instead.
        context.startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse(url ?: "https://play.google.com/store/apps/details?id=org.cyretia.android"),
            ),
        )
    }
}

/**
 * An announced update: dismissible, names its version.
 * [url] comes from the remote config; [onUpdate] takes precedence over it.
 */
@Composable
private fun AnnounceCard(
    version: String,
    url: String?,
    onUpdate: (() -> Unit)?,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // The version is formatted into the card's text.
    RemoteCard(stringResource(R.string.home_update_available, version)) {
        // Dismiss comes first, then open; the row packs both buttons to the right edge.
        OromoButton(stringResource(R.string.drawer_ok), onDismiss, kind = ButtonKind.TEXT)
        // This uses the same rule as the hero: the onUpdate callback when given, otherwise
        // openUpdate with the remote url.
        OromoButton(
            stringResource(R.string.update_open),
            { onUpdate?.invoke() ?: openUpdate(context, url) },
            kind = ButtonKind.TONAL,
        )
    }
}

/** A server-sent message, shown verbatim with a dismiss button. */
@Composable
private fun MessageCard(text: String, onDismiss: () -> Unit) {
    // A message card has a single dismiss button and no other action.
    RemoteCard(text) {
        OromoButton(stringResource(R.string.drawer_ok), onDismiss, kind = ButtonKind.TONAL)
    }
}

/** Shared card chrome for remote announcements and messages. */
@Composable
private fun RemoteCard(text: String, buttons: @Composable () -> Unit) {
    val c = LocalOromoColors.current
    // The same rounded container look is used by UsageCard below.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(c.surfaceContainer)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(text, style = OromoType.bodyLg, color = c.ink, modifier = Modifier.fillMaxWidth())
        // Buttons are spaced 8 dp apart and packed to the end of the row.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            verticalAlignment = Alignment.Top,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // The slot content is laid out inside the Row, so buttons sit side by side.
            buttons()
        }
    }
}

/** The master checking switch: the whole row toggles. */
@Composable
private fun CheckingSwitch(on: Boolean, onChange: (Boolean) -> Unit) {
    val c = LocalOromoColors.current
    // The whole row is the toggle target with a Switch role, so tapping anywhere on it flips the
    // value. The minimum height is 56 dp.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(c.surfaceRaised)
            .toggleable(value = on, role = Role.Switch, onValueChange = onChange)
            .heightIn(min = 56.dp)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            stringResource(R.string.settings_master_switch),
            style = OromoType.bodyLg.copy(fontWeight = FontWeight.SemiBold),
            color = c.ink,
            modifier = Modifier.weight(1f),
        )
        // A null change callback makes the switch display-only, leaving the row as the single
        // toggle target.
        OromoSwitch(checked = on, onChange = null)
    }
}

/**
 * Device-local usage, rendered as a bar and text (never color alone).
 * Public so other screens can show the same block.
 */
@Composable
fun UsageCard(
    usage: Usage,
    title: String,
    modifier: Modifier = Modifier,
) {
    val c = LocalOromoColors.current
    val context = LocalContext.current
    // This uses the same fraction and NEAR_LIMIT rule as the hero's meter.
    val fraction = usage.used.toFloat() / usage.limit
    val format = remember { NumberFormat.getIntegerInstance() }
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(c.surfaceContainer)
            // Announced as one node.
            .semantics(mergeDescendants = true) { }
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                title,
                style = OromoType.title,
                color = c.ink,
                modifier = Modifier.weight(1f),
            )
            Text(
                stringResource(R.string.usage_value, format.format(usage.used), format.format(usage.limit)),
                style = OromoType.caption,
                color = c.inkMuted,
            )
        }
        // The bar shows the fraction, and the text around it carries the numbers as well.
        UsageMeter(fraction = fraction, gold = fraction >= NEAR_LIMIT)
        // The reset time is again formatted from usage.atMs rather than from a live clock.
        Text(
            stringResource(R.string.usage_resets, formatPauseEnd(context, UsageStore.nextReset(usage.atMs), usage.atMs)),
            style = OromoType.caption,
            color = c.inkMuted,
        )
    }
}

/**
 * The hero card: the mark in its ring with the state's badge, the title and body, then the
 * action blocks of [content]. The ring carries [live] as a polite live region, so a change of
 * state is announced without the title having to be re-read.
 */
@Composable
private fun HomeHero(
    look: HeroLook,
    live: String,
    title: String,
    body: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(look.ground)
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Everything inside the hero is drawn in the look's content colour unless it says otherwise.
        CompositionLocalProvider(LocalContentColor provides look.content) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                HeroRing(look, Modifier.clearAndSetSemantics {
                    contentDescription = live
                    liveRegion = LiveRegionMode.Polite
                })
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        title,
                        style = OromoType.titleLg,
                        color = look.content,
                        modifier = Modifier.semantics { heading() },
                    )
                    Text(body, style = OromoType.body, color = look.content)
                }
            }
            content()
        }
    }
}

/** The brand mark inside the ring's arc, with the badge at its lower end. */
@Composable
private fun HeroRing(look: HeroLook, modifier: Modifier = Modifier) {
    Box(modifier.size(64.dp), contentAlignment = Alignment.Center) {
        Canvas(Modifier.matchParentSize()) {
            val stroke = 4.dp.toPx()
            val inset = stroke / 2
            val box = Size(size.width - stroke, size.height - stroke)
            // The full track, faint, with the state's arc from the top clockwise over it.
            drawArc(look.content.copy(alpha = 0.15f), 0f, 360f, false, Offset(inset, inset), box, style = Stroke(stroke))
            if (look.arc != RingArc.NONE) {
                drawArc(look.arcColor, -90f, look.arc.sweep, false, Offset(inset, inset), box, style = Stroke(stroke, cap = StrokeCap.Round))
            }
        }
        // The mark is dimmed while there is no arc, that is while checking waits for the user.
        Logo(48.dp, 30.dp, dim = look.arc == RingArc.NONE)
        if (look.badge != null) {
            Box(
                Modifier
                    .align(Alignment.BottomEnd)
                    .size(24.dp)
                    .background(look.badge, CircleShape)
                    .border(2.dp, look.ground, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                if (look.badgeIcon != null) {
                    Icon(look.badgeIcon, contentDescription = null, modifier = Modifier.size(14.dp), tint = look.ground)
                }
            }
        }
    }
}

/** One action block of the hero, full width. */
@Composable
private fun HeroBlock(content: @Composable () -> Unit) {
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterStart) { content() }
}

/** The usage meter inside the hero: label and value over the bar, then [subline]. */
@Composable
private fun HeroMeter(label: String, value: String, fraction: Float, warning: Boolean, subline: String) {
    val ink = LocalContentColor.current
    // Read as one node: label, value and subline together.
    Column(Modifier.fillMaxWidth().semantics(mergeDescendants = true) { }, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(label, style = OromoType.label, color = ink, modifier = Modifier.weight(1f))
            Text(value, style = OromoType.caption.copy(fontFeatureSettings = "tnum"), color = ink)
        }
        UsageMeter(fraction = fraction, gold = warning)
        Text(subline, style = OromoType.caption.copy(fontWeight = FontWeight.Normal), color = ink)
    }
}

/**
 * The fix for the off states: open the accessibility settings to turn the service (back) on.
 * After a force stop a "Why?" link also opens the battery help, which explains it.
 */
@Composable
private fun GateFixButton(
    state: HomeState,
    forceStopped: Boolean,
    onOpenAccessibilitySettings: () -> Unit,
    c: OromoColors,
    onOpen: (SettingsDetail) -> Unit,
) {
    // A service that is on but not running, or was stopped, is turned back on; a disabled one on.
    val label = if (state == HomeState.OFF_STOPPED || forceStopped) R.string.home_turn_back_on else R.string.home_turn_on
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        OromoButton(stringResource(label), onOpenAccessibilitySettings, icon = OromoIcons.powerSettingsNew)
        if (forceStopped) {
            OromoButton(stringResource(R.string.home_why), { onOpen(SettingsDetail.BATTERY) }, kind = ButtonKind.TEXT, color = c.ink)
        }
    }
}

/** The two quick actions while checking is on, side by side. */
@Composable
private fun QuickActions(pauseLabel: String, skipLabel: String, onPause: () -> Unit, onSkip: () -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OromoButton(pauseLabel, onPause, Modifier.weight(1f), kind = ButtonKind.RAISED, icon = OromoIcons.pause)
        OromoButton(skipLabel, onSkip, Modifier.weight(1f), kind = ButtonKind.RAISED, icon = OromoIcons.block)
    }
}

/** The demo card: a play disc, the title and line, and the running time as a tag. */
@Composable
private fun WatchCard(title: String, sub: String, tag: String, onClick: () -> Unit) {
    val c = LocalOromoColors.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(c.surfaceContainer)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Box(Modifier.size(48.dp).background(c.brand, CircleShape), contentAlignment = Alignment.Center) {
            Icon(OromoIcons.PlayArrow, contentDescription = null, modifier = Modifier.size(28.dp), tint = c.onBrand)
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(title, style = OromoType.title, color = c.ink)
            Text(sub, style = OromoType.body, color = c.inkMuted)
        }
        Tag(tag)
    }
}

/** The links at the bottom of home, one row each in a rounded group. */
@Composable
private fun HomeLinks(links: List<HomeLink>) {
    val c = LocalOromoColors.current
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(c.surfaceContainer),
    ) {
        links.forEachIndexed { i, link ->
            if (i > 0) HorizontalDivider(thickness = 1.dp, color = c.line)
            ListRow(
                link.title,
                supporting = link.supporting,
                icon = link.icon,
                trailing = Trailing.Chevron,
                onClick = link.onClick,
            )
        }
    }
}
