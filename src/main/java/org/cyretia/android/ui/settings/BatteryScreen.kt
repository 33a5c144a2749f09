/*
 * Guides the user through a phone maker's battery settings. BatteryScreen keeps the chosen maker
 * in saveable state, seeded with the phone's own maker. MakerChips changes that choice, and
 * MakerSteps draws the numbered steps that steps() returns for it. The open button passes the
 * current choice to onOpen, and ForceStopNote closes the page. MakerChips and MakerSteps take an
 * optional device maker and footer, so other screens can reuse them.
 */
package org.cyretia.android.ui.settings

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.fromHtml
import androidx.compose.ui.unit.dp
import org.cyretia.android.R
import org.cyretia.android.health.Maker
import org.cyretia.android.ui.components.Step
import org.cyretia.android.ui.components.OromoButton
import org.cyretia.android.ui.components.ButtonKind
import org.cyretia.android.ui.components.OromoChip
import org.cyretia.android.ui.theme.LocalOromoColors
import org.cyretia.android.ui.theme.OromoIcons
import org.cyretia.android.ui.theme.OromoType

/** Short button label for a maker's chip. */
@Composable
private fun chip(maker: Maker): String = when (maker) {
    // ANY is the only label read from a string resource, so it is translated; the other labels are
    // fixed brand names, and some cover two brands with one chip.
    Maker.ANY -> stringResource(R.string.set_maker_any)
    Maker.SAMSUNG -> "Samsung"
    Maker.XIAOMI -> "Xiaomi"
    Maker.HUAWEI -> "Huawei · Honor"
    Maker.OPPO -> "OPPO · realme"
    Maker.VIVO -> "vivo"
    Maker.TRANSSION -> "Tecno · Infinix"
}

/** Settings paths per maker, as string resources; HTML allowed. */
fun steps(maker: Maker): List<Int> = when (maker) {
    // The size of each list sets how many numbered steps MakerSteps shows; SAMSUNG gives three, so
    // the steps read 1 to 3. Both this when and the one in chip have no else branch, so a new
    // Maker entry will not compile until it has a branch in each.
    Maker.ANY -> listOf(R.string.set_steps_any_1, R.string.set_steps_any_2)
    Maker.SAMSUNG -> listOf(R.string.set_steps_samsung_1, R.string.set_steps_samsung_2, R.string.set_steps_samsung_3)
    Maker.XIAOMI -> listOf(R.string.set_steps_xiaomi_1, R.string.set_steps_xiaomi_2)
    Maker.HUAWEI -> listOf(R.string.set_steps_huawei_1, R.string.set_steps_huawei_2)
    Maker.OPPO -> listOf(R.string.set_steps_oppo_1, R.string.set_steps_oppo_2)
    Maker.VIVO -> listOf(R.string.set_steps_vivo_1, R.string.set_steps_vivo_2, R.string.set_steps_vivo_3)
    Maker.TRANSSION -> listOf(R.string.set_steps_transsion_1, R.string.set_steps_transsion_2)
}

/**
 * A guide to the maker's battery settings: pick a maker, follow its steps,
 * then open the settings for the chosen maker.
 */
@Composable
fun BatteryScreen(
    onBack: () -> Unit,
    onOpen: (Maker) -> Unit,
    modifier: Modifier = Modifier,
    /** The phone's own maker, chosen first. */
    deviceMaker: Maker = Maker.of(Build.MANUFACTURER),
) {
    // The phone's own maker is chosen first.
    var chosen by rememberSaveable { mutableStateOf(deviceMaker) }
    // DetailList gets the title and onBack, and everything in the trailing lambda is its content.
    DetailList(title = stringResource(R.string.oem_title), onBack = onBack, modifier = modifier) {
        val c = LocalOromoColors.current
        Text(
            stringResource(R.string.set_battery_intro),
            color = c.inkMuted,
            style = OromoType.body,
            modifier = Modifier.padding(start = 20.dp, end = 20.dp, bottom = 12.dp),
        )

        // No device is passed here, so no chip moves to the front or gets the this-phone label.
        // The phone's maker only shows as the first selection, and rememberSaveable keeps later
        // picks across recreation.
        MakerChips(chosen = chosen, onChoose = { chosen = it }, modifier = Modifier.padding(horizontal = 16.dp))

        MakerSteps(
            maker = chosen,
            modifier = Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp),
        ) {
            // The click sends whichever maker is selected now, which may differ from the phone's
            // own maker.
            OromoButton(
                text = stringResource(R.string.set_battery_open),
                onClick = { onOpen(chosen) },
                kind = ButtonKind.TONAL,
                icon = OromoIcons.openInNew,
            )
        }

        // The note comes after the steps card on every maker, because it does not depend on the
        // choice.
        ForceStopNote(Modifier.padding(16.dp))
    }
}

/** The maker chips as a radio group. [device], when known, leads the row and is labelled as this phone. */
@Composable
fun MakerChips(
    chosen: Maker,
    onChoose: (Maker) -> Unit,
    modifier: Modifier = Modifier,
    device: Maker? = null,
) {
    FlowRow(
        modifier = modifier.fillMaxWidth().selectableGroup(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // sortedBy is stable, so the device maker moves first and the rest keep their
        // Maker.entries order. When device is null, no entry equals it and the order stays the
        // same. With device XIAOMI, XIAOMI leads and the others follow unchanged.
        val ordered = Maker.entries.sortedBy { if (it == device) 0 else 1 }
        ordered.forEach { maker ->
            val label = if (maker == device) {
                // The chip text is passed as the format argument of the this-phone resource, so
                // the brand name is placed inside the translated label.
                stringResource(R.string.onb_keep_this_phone, chip(maker))
            } else {
                chip(maker)
            }
            OromoChip(
                text = label,
                selected = maker == chosen,
                onClick = { onChoose(maker) },
                modifier = Modifier.semantics { role = Role.RadioButton },
            )
        }
    }
}

/** The numbered settings path, with optional extra content under it (such as the open button). */
@Composable
fun MakerSteps(maker: Maker, modifier: Modifier = Modifier, footer: @Composable () -> Unit = {}) {
    val c = LocalOromoColors.current
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(c.surfaceContainer)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // The index is zero-based, so adding one numbers the steps from 1. Each step is drawn
        // inactive, so none is highlighted as current.
        steps(maker).forEachIndexed { index, step ->
            Step(number = index + 1, done = false) {
                // fromHtml turns markup in the resource into styled text, so settings names can be
                // emphasised.
                Text(AnnotatedString.fromHtml(stringResource(step)), color = c.ink, style = OromoType.body)
            }
        }
        // The footer sits inside the same rounded card, below the last step; the default empty
        // lambda adds nothing.
        footer()
    }
}

/** A warning note about force-stopping the app. */
@Composable
fun ForceStopNote(modifier: Modifier = Modifier) {
    val c = LocalOromoColors.current
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(c.warnSoft)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The content description is null because the icon is decorative and the text beside it
        // carries the warning.
        Icon(OromoIcons.warning, null, Modifier.size(20.dp), tint = c.warn)
        Text(
            AnnotatedString.fromHtml(stringResource(R.string.set_battery_force_stop)),
            color = c.ink,
            style = OromoType.body,
        )
    }
}
