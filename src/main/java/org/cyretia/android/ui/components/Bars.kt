/*
 * Draws the app's chrome as Compose composables: two 64dp title rows, a brand tile, an initials
 * avatar and a bottom tab bar. Every composable reads its palette from LocalOromoColors at
 * composition time. TopBar and HomeBar mark their title as the semantic heading and give it
 * weight(1f), so the title only gets the width the other items leave over. HomeBar places AppIcon
 * in front of its title. OromoNavBar holds no state: it highlights the tab whose index equals
 * selected and passes taps to onSelect, so the caller must keep and update the index.
 */
package org.cyretia.android.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.cyretia.android.R
import org.cyretia.android.ui.theme.BrandMark
import org.cyretia.android.ui.theme.LocalOromoColors
import org.cyretia.android.ui.theme.OromoIcons
import org.cyretia.android.ui.theme.OromoType

/* ============================================================================
 * Bars.kt — top bars + bottom navigation
 * ───────────────────────────────────────────────────────────────────────────
 * One consistent bar height with an optional back action, built without
 * Material's TopAppBar.
 * ========================================================================== */

/**
 * A top bar: an optional back button, a title (marked as the screen's semantic
 * heading), and trailing [actions].
 */
@Composable
fun TopBar(
  title: String,
  modifier: Modifier = Modifier,
  onBack: (() -> Unit)? = null,
  actions: @Composable RowScope.() -> Unit = {},
) {
  val c = LocalOromoColors.current
  Row(
    modifier = modifier
      .fillMaxWidth()
      .height(64.dp)
      .padding(horizontal = 4.dp),
    horizontalArrangement = Arrangement.spacedBy(4.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // A null onBack leaves out the back button entirely, and the title padding below changes to
    // match.
    if (onBack != null) {
      IconButton(onClick = onBack) {
        Icon(
          OromoIcons.arrowBack,
          contentDescription = stringResource(R.string.kit_a11y_back),
          tint = c.ink,
        )
      }
    }
    // The start padding depends on onBack. Without a back button the title begins 4dp of row
    // padding plus 20dp, which is 24dp from the edge. With one, only 4dp is added after the icon
    // button and the row's 4dp spacing.
    Text(
      text = title,
      modifier = Modifier
        .weight(1f)
        .padding(start = if (onBack == null) 20.dp else 4.dp)
        .semantics { heading() },
      style = OromoType.titleLg,
      color = c.ink,
      // Single line, truncated with an ellipsis so the trailing actions keep their room.
      maxLines = 1,
      overflow = TextOverflow.Ellipsis,
    )
    // The actions run in RowScope after the weighted title, so they keep their own measured width.
    // They could also use weight themselves.
    actions()
  }
}

/**
 * HomeBar — the brand home title: app mark tile + product name + optional end
 * action. It's a TITLE BAR, not a navigation control — the wordmark is NOT a
 * back affordance.
 */
@Composable
fun HomeBar(
  title: String,
  modifier: Modifier = Modifier,
  end: @Composable () -> Unit = {},
) {
  val c = LocalOromoColors.current
  Row(
    modifier = modifier
      .fillMaxWidth()
      .height(64.dp)
      .padding(start = 16.dp, end = 8.dp),
    horizontalArrangement = Arrangement.spacedBy(10.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The tile is a fixed 32dp. The row's 10dp spacing separates the tile, the title and the end
    // slot.
    AppIcon(size = 32.dp)
    Text(
      text = title,
      modifier = Modifier
        .weight(1f)
        .semantics { heading() },
      color = c.ink,
      maxLines = 1,
      overflow = TextOverflow.Ellipsis,
      // Brand title: titleLg at 20sp.
      style = OromoType.titleLg.copy(
        fontSize = 20.sp,
      ),
    )
    // The end slot is placed last and takes its own width, so an empty slot lets the title run up
    // to the 8dp end padding.
    end()
  }
}

/**
 * BarIcon — an icon action for a bar's end slot: a 48dp icon button in ink, named by
 * [contentDescription].
 */
@Composable
fun BarIcon(icon: ImageVector, contentDescription: String, onClick: () -> Unit) {
  IconButton(onClick = onClick) {
    Icon(icon, contentDescription = contentDescription, tint = LocalOromoColors.current.ink)
  }
}

/**
 * AppIcon — the rounded-square brand mark tile (brand ground, BrandMark glyph
 * in onBrand with a brandGold accent) with a 22% corner radius.
 * Purely decorative; no a11y label of its own.
 */
@Composable
fun AppIcon(size: Dp, modifier: Modifier = Modifier) {
  val c = LocalOromoColors.current
  // Corner radius and glyph size both scale with size. A 32dp tile gets a 7.04dp radius and a
  // 19.84dp glyph.
  Box(
    modifier = modifier
      .size(size)
      .clip(RoundedCornerShape((size * 0.22f)))
      .background(c.brand),
    contentAlignment = Alignment.Center,
  ) {
    // A null contentDescription keeps the mark silent for screen readers.
    Image(
      imageVector = BrandMark.of(c.onBrand, c.brandGold),
      contentDescription = null,
      modifier = Modifier.size(size * 0.62f),
    )
  }
}

/**
 * Avatar — initials tile on a tinted ground, or a person icon when no
 * initials.
 *
 * Pure layout: callers compose the tap target / a11y label around it.
 */
@Composable
fun Avatar(initials: String?, modifier: Modifier = Modifier, size: Dp = 32.dp) {
  val c = LocalOromoColors.current
  // clearAndSetSemantics also removes the semantics of the children, so the initials text below is
  // never announced.
  Box(
    modifier = modifier
      .size(size)
      .clip(CircleShape)
      .background(c.secondarySoft)
      // decorative — kept out of the a11y tree
      .clearAndSetSemantics {},
    contentAlignment = Alignment.Center,
  ) {
    // Null, empty and whitespace-only initials all show the person icon at 60% of the tile, which
    // is 19.2dp for the default 32dp.
    if (initials.isNullOrBlank()) {
      Icon(
        OromoIcons.person,
        contentDescription = null,
        modifier = Modifier.size(size * 0.6f),
        tint = c.onSecondarySoft,
      )
    } else {
      // The font size comes from the tile's dp value as a number. A 32dp tile gives 0.4 × 32 =
      // 12.8sp.
      Text(
        text = initials,
        fontSize = (0.4f * size.value).sp,
        fontWeight = FontWeight.Bold,
        color = c.onSecondarySoft,
      )
    }
  }
}

/**
 * Bottom navigation bar: one equal-width tab per entry of [tabs], each an icon
 * in a pill (filled when selected) above its label.
 *
 * `selectableGroup().selectable(role = Tab)` grants TalkBack the Tab role, and
 * Arrangement.Start + weight(1f) on every tab gives each tab an equal slot.
 */
@Composable
fun OromoNavBar(
  tabs: List<NavTab>,
  selected: Int,
  onSelect: (Int) -> Unit,
  modifier: Modifier = Modifier,
) {
  val c = LocalOromoColors.current
  // selectableGroup marks the row as one group, so the selectable tabs inside are announced
  // together.
  Row(
    modifier = modifier
      .fillMaxWidth()
      .background(c.surfaceContainer)
      // keep the tabs above the system navigation bar
      .navigationBarsPadding()
      .selectableGroup(),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.Top,
  ) {
    // A tab is highlighted only when its index equals selected. A value outside 0..lastIndex
    // highlights no tab, and an empty list gives an empty bar.
    tabs.forEachIndexed { index, tab ->
      val on = index == selected
      // weight(1f) on every column splits the width evenly; four tabs on a 360dp screen get 90dp
      // each. Tapping the tab that is already selected still calls onSelect with its index.
      Column(
        modifier = Modifier
          .weight(1f)
          .heightIn(min = 80.dp)
          .selectable(
            selected = on,
            role = Role.Tab,
            onClick = { onSelect(index) },
          )
          .padding(start = 4.dp, top = 12.dp, end = 4.dp, bottom = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp),
      ) {
        // CircleShape on a 64×32dp box gives a pill with fully rounded ends. Its ground is
        // transparent unless the tab is selected.
        Box(
          modifier = Modifier
            .size(width = 64.dp, height = 32.dp)
            .clip(CircleShape)
            .background(if (on) c.accentSoft else Color.Transparent),
          contentAlignment = Alignment.Center,
        ) {
          // The icon has no description of its own. selectable merges the column's descendants, so
          // the label below is what names the tab to a screen reader.
          Icon(
            imageVector = tab.icon,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = if (on) c.onAccentSoft else c.inkMuted,
          )
        }
        // A label may wrap to two lines. heightIn(min = 80.dp) sets a minimum height only, so the
        // column can grow to fit the label.
        Text(
          text = tab.label,
          textAlign = TextAlign.Center,
          maxLines = 2,
          color = if (on) c.ink else c.inkMuted,
          style = OromoType.caption.copy(
            fontWeight = if (on) FontWeight.Bold else FontWeight.Medium,
          ),
        )
      }
    }
  }
}
