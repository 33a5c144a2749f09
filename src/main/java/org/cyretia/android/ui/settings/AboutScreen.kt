/*
 * Renders the About detail pane inside DetailList: a centred brand block, a fixed group of three
 * notice rows, and a More group rebuilt on each composition from whether a privacy-policy address
 * exists and whether the user has consented. Tapping Licences or Withdraw only sets the saveable
 * dialog state. The when block after the list reads that state and shows the matching OromoDialog,
 * and every dismiss path resets it to null. External links from both the rows and the licences
 * dialog go through openUrl, which starts a view intent and drops any failure.
 */
package org.cyretia.android.ui.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.cyretia.android.BuildConfig
import org.cyretia.android.R
import org.cyretia.android.ui.components.AppIcon
import org.cyretia.android.ui.components.ButtonKind
import org.cyretia.android.ui.components.ListGroup
import org.cyretia.android.ui.components.ListRow
import org.cyretia.android.ui.components.OromoButton
import org.cyretia.android.ui.components.OromoDialog
import org.cyretia.android.ui.components.SectionHeader
import org.cyretia.android.ui.components.Tone
import org.cyretia.android.ui.components.Trailing
import org.cyretia.android.ui.theme.LocalOromoColors
import org.cyretia.android.ui.theme.OromoIcons
import org.cyretia.android.ui.theme.OromoType

/** One third-party [component], the [licence] it is used under, and where that licence is read. */
data class Licence(val component: String, val licence: String, val url: String)

/** The third-party licences registry. */
val LICENCES = listOf(
    Licence("Figtree", "SIL Open Font License 1.1", "https://openfontlicense.org"),
    Licence("Material Symbols", "Apache License 2.0", APACHE_2),
    Licence("AndroidX, Jetpack Compose, Material Components", "Apache License 2.0", APACHE_2),
    Licence("Kotlin, kotlinx.coroutines, kotlinx.serialization", "Apache License 2.0", APACHE_2),
    Licence("OkHttp, Retrofit", "Apache License 2.0", APACHE_2),
    Licence("Google Play services Auth, Google ID", "Android Software Development Kit License", ANDROID_SDK),
)

/**
 * About detail pane — the brand block, the notices rows, the privacy-policy link when it has an
 * address, Licences, and consent withdrawal (only when the user has consented).
 */
@Composable
fun AboutScreen(
    consented: Boolean,
    onWithdraw: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val c = LocalOromoColors.current
    // Holds which dialog is open, with null meaning none. rememberSaveable keeps the choice across
    // configuration changes, so after a rotation the same dialog is shown again.
    var dialog by rememberSaveable { mutableStateOf<AboutDialog?>(null) }

    DetailList(stringResource(R.string.about_title), onBack, modifier) {
        // The brand block.
        Column(
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            AppIcon(72.dp)
            // The Column's 4dp spacing also applies around this spacer, so the icon and the title
            // end up 4 + 12 + 4 = 20dp apart.
            Spacer(Modifier.height(12.dp))
            Text(
                stringResource(R.string.app_name),
                style = OromoType.titleLg.copy(fontSize = 20.sp, lineHeight = 28.sp),
                color = c.ink,
                modifier = Modifier.semantics { heading() },
            )
            // The version is the build's VERSION_NAME formatted into the string resource, not read
            // from the installed package.
            Text(
                stringResource(R.string.set_about_value, BuildConfig.VERSION_NAME),
                style = OromoType.caption,
                color = c.inkMuted,
            )
        }
        // Notices.
        SectionHeader(stringResource(R.string.set_about_handled))
        ListGroup(
            rows = listOf<@Composable () -> Unit>(
                { InfoRow(stringResource(R.string.set_about_reads), stringResource(R.string.set_about_reads_detail)) },
                { InfoRow(stringResource(R.string.set_about_kept), stringResource(R.string.set_about_kept_detail)) },
                { InfoRow(stringResource(R.string.set_about_never), stringResource(R.string.set_about_never_detail)) },
            ),
        )
        // More — the policy (when it has an address), Licences, and the consent withdrawal.
        SectionHeader(stringResource(R.string.set_about_more))
        // Rows are built as composable lambdas so the group's length can vary. With a policy
        // address and consent it holds three rows; with neither it holds only Licences.
        val rows = buildList<@Composable () -> Unit> {
            // A null policy address leaves this row out entirely.
            PRIVACY_POLICY_URL?.let { url ->
                add {
                    ListRow(
                        stringResource(R.string.disclosure_privacy_link), icon = OromoIcons.policy,
                        trailing = Trailing.External, onClick = { openUrl(context, url) },
                    )
                }
            }
            add {
                ListRow(
                    stringResource(R.string.set_licences_title), icon = OromoIcons.Description,
                    trailing = Trailing.Chevron, onClick = { dialog = AboutDialog.LICENCES },
                )
            }
            // Withdrawal is offered only to a consented user. When the caller passes consented as
            // false, the row disappears on the next recomposition.
            if (consented) {
                add {
                    ListRow(
                        stringResource(R.string.set_withdraw),
                        supporting = stringResource(R.string.set_withdraw_detail),
                        icon = OromoIcons.powerSettingsNew, tone = Tone.RED,
                        trailing = Trailing.Chevron, onClick = { dialog = AboutDialog.WITHDRAW },
                    )
                }
            }
        }
        // The bottom padding leaves space below the last group.
        ListGroup(Modifier.padding(bottom = 16.dp), rows = rows)
    }

    // A single nullable state chooses the dialog, so at most one dialog is open at a time.
    when (dialog) {
        AboutDialog.LICENCES -> OromoDialog(
            onDismiss = { dialog = null },
            title = stringResource(R.string.set_licences_title),
            body = stringResource(R.string.set_licences_body),
            buttons = {
                OromoButton(stringResource(R.string.set_close), onClick = { dialog = null }, kind = ButtonKind.TEXT)
            },
        ) {
            // Each licence becomes a tappable row that opens its address. The order of the
            // registry above is the order shown.
            LICENCES.forEach { licence ->
                ListRow(
                    title = licence.component, modifier = Modifier.padding(horizontal = 8.dp),
                    supporting = licence.licence, trailing = Trailing.External,
                    onClick = { openUrl(context, licence.url) },
                )
            }
        }

        // Confirm clears the dialog before calling onWithdraw, so it is already closed when the
        // caller reacts, for example by passing consented as false and hiding the row. The content
        // slot is empty; the title, body and buttons carry everything.
        AboutDialog.WITHDRAW -> OromoDialog(
            onDismiss = { dialog = null },
            title = stringResource(R.string.set_withdraw_title),
            body = stringResource(R.string.set_withdraw_body),
            icon = OromoIcons.powerSettingsNew,
            buttons = {
                OromoButton(stringResource(R.string.set_cancel), onClick = { dialog = null }, kind = ButtonKind.TEXT)
                OromoButton(
                    stringResource(R.string.set_withdraw_confirm),
                    onClick = { dialog = null; onWithdraw() },
                    kind = ButtonKind.TEXT,
                    color = c.errorText,
                )
            },
        ) {}

        // With no dialog open, nothing extra is composed.
        null -> Unit
    }
}

/** A notice row that only informs: a title over its detail line, with no action. */
@Composable
private fun InfoRow(title: String, detail: String) {
    ListRow(title, supporting = detail)
}

/**
 * Starts a view intent for the address. runCatching discards any exception, for example when no
 * activity can handle the intent, so a failed launch leaves the screen unchanged.
 */
private fun openUrl(context: Context, url: String) {
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
}

/**
 * Shared addresses for several LICENCES entries. As const vals they are inlined at compile time,
 * so using them above their declaration works.
 */
private const val APACHE_2 = "https://www.apache.org/licenses/LICENSE-2.0"
private const val ANDROID_SDK = "https://developer.android.com/studio/terms"
