/*
 * Draws the review sheet from a DrawerState: a scrim over the screen that darkens once the sheet
 * rises past half the screen, and a bottom sheet of the state's live height holding a header, the
 * status banner, the flagged words as DrawerItemView rows and the undo toast. With nothing left to
 * review it shows the all-clear message in place of the list. Every user intent goes to
 * DrawerActions; only the reveal hand-back is written to the state directly.
 */
package org.cyretia.android.overlay

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.cyretia.android.R
import org.cyretia.android.ui.overlay.OverlayDims
import org.cyretia.android.ui.overlay.OverlayIcons
import org.cyretia.android.ui.overlay.OverlayType
import org.cyretia.android.ui.theme.LocalOromoColors

/** Height of the drag handle strip above the title row; with the title row it fills SheetFrame's header zone. */
private val HANDLE_H = 20.dp

/**
 * The review drawer for [state]: header (handle, title, close), the [DrawerBanner], the items
 * as [DrawerItemView] rows in a list driven by [listState], the undo toast and the all-clear
 * message. The sheet is [DrawerState.heightPx] tall and rests above [DrawerState.bottomInsetPx].
 */
@Composable
internal fun ReviewDrawer(state: DrawerState, listState: LazyListState, actions: DrawerActions) {
    val c = LocalOromoColors.current
    val density = LocalDensity.current
    val pane = pluralStringResource(R.plurals.drawer_a11y_pane, state.remaining, state.remaining)
    val sheet = RoundedCornerShape(topStart = OverlayDims.radiusSheet, topEnd = OverlayDims.radiusSheet)
    // A newly focused item is scrolled to, so its row can compose and reveal its actions.
    LaunchedEffect(state.focusedKey) {
        val index = state.items.indexOfFirst { it.key == state.focusedKey }
        if (index >= 0) listState.animateScrollToItem(index)
    }
    Box(Modifier.fillMaxSize()) {
        // A tap on the scrim closes the drawer; it has no semantics, the header's close action
        // covers it.
        Box(
            Modifier
                .fillMaxSize()
                .background(c.scrim.copy(alpha = c.scrim.alpha * state.scrimFraction))
                .pointerInput(actions) { detectTapGestures { actions.close() } },
        )
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(with(density) { state.heightPx.toDp() })
                .shadow(OverlayDims.shadowSheet, sheet)
                .background(c.surface, sheet)
                .semantics { paneTitle = pane }
                .padding(bottom = with(density) { state.bottomInsetPx.toDp() }),
        ) {
            Header(state.stop == SheetStop.EXPANDED, actions)
            state.banner?.let { Banner(it, actions) }
            if (state.allClear) {
                AllClear()
            } else {
                LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState) {
                    items(state.items, key = { it.key }) { item ->
                        val focused = item.key == state.focusedKey
                        DrawerItemView(
                            item = item,
                            focused = focused,
                            loading = state.loading,
                            failed = state.failed,
                            writing = state.writing,
                            actions = actions,
                            next = item.next,
                            reveal = item.key == state.revealFor,
                            onRevealed = { state.revealFor = null },
                            bottomInsetPx = state.bottomInsetPx,
                            // Only the focused row's needs grow the peek height.
                            onNeed = { if (focused) actions.growPeek(it) },
                        )
                    }
                }
            }
            state.toast?.let { Toast(it, actions) }
        }
    }
}

/** Drag handle (a tap toggles peek and expanded), the title and the close action. */
@Composable
private fun Header(expanded: Boolean, actions: DrawerActions) {
    val c = LocalOromoColors.current
    val handle = stringResource(if (expanded) R.string.drawer_a11y_handle_collapse else R.string.drawer_a11y_handle_expand)
    val toggle = stringResource(if (expanded) R.string.drawer_a11y_collapse else R.string.drawer_a11y_expand)
    val stopState = stringResource(if (expanded) R.string.drawer_a11y_expanded else R.string.drawer_a11y_collapsed)
    Box(
        Modifier
            .fillMaxWidth()
            .height(HANDLE_H)
            .clickable(onClickLabel = toggle, role = Role.Button) { if (expanded) actions.collapse() else actions.expand() }
            .semantics {
                contentDescription = handle
                stateDescription = stopState
            },
        contentAlignment = Alignment.Center,
    ) {
        Box(Modifier.size(OverlayDims.handleW, 4.dp).background(c.outline, CircleShape))
    }
    Row(
        Modifier
            .fillMaxWidth()
            .height(OverlayDims.sheetHeaderH)
            .padding(start = OverlayDims.space6, end = OverlayDims.space2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            stringResource(R.string.drawer_title),
            modifier = Modifier.weight(1f).semantics { heading() },
            color = c.ink,
            style = OverlayType.sheetTitle,
        )
        TextAction(
            stringResource(R.string.drawer_close),
            contentDescription = stringResource(R.string.drawer_a11y_close),
            onClick = actions::close,
        )
    }
}

/** One status line: offline (retry), paused (details) or the undo notice (OK). */
@Composable
private fun Banner(banner: DrawerBanner, actions: DrawerActions) {
    val c = LocalOromoColors.current
    val icon = when (banner) {
        DrawerBanner.OFFLINE -> OverlayIcons.wifiOff
        DrawerBanner.PAUSED -> OverlayIcons.pauseLine
        DrawerBanner.UNDO_NOTICE -> OverlayIcons.info
    }
    val text = when (banner) {
        DrawerBanner.OFFLINE -> stringResource(R.string.badge_offline)
        DrawerBanner.PAUSED -> stringResource(R.string.badge_paused)
        DrawerBanner.UNDO_NOTICE -> stringResource(R.string.toast_undo_lost)
    }
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = OverlayDims.space4, vertical = OverlayDims.space1)
            .background(c.surfaceSunken, RoundedCornerShape(OverlayDims.radiusMd))
            .padding(start = OverlayDims.space4)
            .semantics { liveRegion = LiveRegionMode.Polite },
        horizontalArrangement = Arrangement.spacedBy(OverlayDims.space3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = c.inkMuted)
        Text(text, modifier = Modifier.weight(1f), color = c.ink, style = OverlayType.bodySm)
        // The notice is only acknowledged; the other banners have an action.
        if (banner == DrawerBanner.UNDO_NOTICE) {
            TextAction(
                stringResource(R.string.drawer_ok),
                contentDescription = stringResource(R.string.drawer_a11y_notice_ok),
                onClick = actions::dismissNotice,
            )
        } else {
            TextAction(
                stringResource(if (banner == DrawerBanner.OFFLINE) R.string.drawer_retry else R.string.drawer_details),
                onClick = actions::bannerAction,
            )
        }
    }
}

/** The undo toast: a replaced word with what it became, or a word added to the dictionary. */
@Composable
private fun Toast(toast: DrawerToast, actions: DrawerActions) {
    val c = LocalOromoColors.current
    val text = toast.item.applied?.let { stringResource(R.string.drawer_applied, toast.word, it) }
        ?: stringResource(R.string.toast_word_added)
    Row(
        Modifier
            .fillMaxWidth()
            .padding(OverlayDims.space4)
            .heightIn(min = OverlayDims.touchMin)
            .shadow(OverlayDims.shadowToast, RoundedCornerShape(OverlayDims.radiusSm))
            .background(c.inverse, RoundedCornerShape(OverlayDims.radiusSm))
            .padding(start = OverlayDims.space4, end = OverlayDims.space1)
            .semantics { liveRegion = LiveRegionMode.Polite },
        horizontalArrangement = Arrangement.spacedBy(OverlayDims.space2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text, modifier = Modifier.weight(1f), color = c.onInverse, style = OverlayType.bodySm)
        TextAction(stringResource(R.string.drawer_undo), onClick = actions::undoToast)
    }
}

/** Shown once every word is dealt with; announced as one polite message. */
@Composable
private fun AllClear() {
    val c = LocalOromoColors.current
    val a11y = stringResource(R.string.drawer_a11y_all_clear)
    Column(
        Modifier
            .fillMaxWidth()
            .padding(OverlayDims.space6)
            .clearAndSetSemantics {
                contentDescription = a11y
                liveRegion = LiveRegionMode.Polite
            },
        verticalArrangement = Arrangement.spacedBy(OverlayDims.space2),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(OverlayIcons.tick, contentDescription = null, modifier = Modifier.size(32.dp), tint = c.fix)
        Text(stringResource(R.string.drawer_all_clear), color = c.ink, style = OverlayType.emptyTitle)
        Text(
            stringResource(R.string.drawer_all_clear_body),
            color = c.inkMuted,
            style = OverlayType.bodySm,
            textAlign = TextAlign.Center,
        )
    }
}
