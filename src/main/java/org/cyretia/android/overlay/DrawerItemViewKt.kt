/*
 * Renders one drawer entry as a column: a header with the category row and a snippet, and a
 * focused body that expands below it when the entry is focused. The chosen suggestion index lives
 * in remembered state that is kept in range on every recomposition. That index is passed to the
 * focused body, and the body writes it back through a callback, so the header snippet follows the
 * user's choice. Unfocused entries act as one clickable button with a single spoken label, while
 * focused entries expose their header as a heading. When motion is disabled, every animation
 * becomes instant.
 */
package org.cyretia.android.overlay

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import org.cyretia.android.R
import org.cyretia.android.ui.badge.emphasizedDecelerate
import org.cyretia.android.ui.badge.motionEnabled
import org.cyretia.android.ui.overlay.OverlayDims

/** One drawer entry: category row and snippet, expanding into the focused body when focused. */
@Composable
private fun Item(
    item: DrawerItem,
    focused: Boolean,
    loading: Boolean,
    failed: Boolean,
    writing: Boolean,
    actions: DrawerActions,
) {
    val motion = motionEnabled()
    // The state is keyed on item.key, so a different item starts again at its first suggestion
    // instead of keeping the previous item's index.
    val selected = remember(item.key) { mutableIntStateOf(0) }
    // Keeps the index in range when the suggestion list shrinks. For example, index 2 with a new
    // list of two suggestions resets to 0. An empty list also resets to 0, and getOrNull then
    // yields a null activeFix.
    if (selected.intValue >= item.suggestions.size) selected.intValue = 0
    val activeFix = item.suggestions.getOrNull(selected.intValue)
    val category = categoryLabel(item.status)

    // When there is no suggestion, the item_none string is used, which leaves out the fix
    // argument.
    val itemLabel =
        if (activeFix != null) {
            stringResource(R.string.drawer_a11y_item, category, item.word, activeFix)
        } else {
            stringResource(R.string.drawer_a11y_item_none, category, item.word)
        }

    // Uses the same 250 ms decelerating tween as the body's expand transition, so the size change
    // and the reveal stay in step.
    val expandSpec =
        if (motion) tween<IntSize>(250, 0, emphasizedDecelerate) else snap<IntSize>()
    val groupModifier =
        Modifier
            .fillMaxWidth()
            .animateContentSize(animationSpec = expandSpec)
            .then(
                if (!focused) {
                    // clearAndSetSemantics replaces the children's semantics, so a screen reader
                    // announces the collapsed entry as a single button with itemLabel.
                    Modifier
                        .clickable(role = Role.Button) { itemActionClick(actions, item) }
                        .clearAndSetSemantics { contentDescription = itemLabel }
                } else {
                    Modifier
                },
            ).padding(16.dp)

    Column(modifier = groupModifier) {
        val headerModifier =
            if (focused) {
                // The heading announces only the first sentence of the label.
                Modifier.semantics(mergeDescendants = true) {
                    heading()
                    // If the label contains no ". ", substringBefore returns the whole label.
                    contentDescription = itemLabel.substringBefore(". ")
                }
            } else {
                Modifier
            }
        Column(
            verticalArrangement = Arrangement.spacedBy(OverlayDims.space3),
            modifier = headerModifier,
        ) {
            CategoryRow(item.status)
            // The focused entry gets a second snippet line, and the collapsed one is cut to a
            // single line.
            SnippetText(item, activeFix, maxLines = if (focused) 2 else 1)
        }

        AnimatedVisibility(
            visible = focused,
            enter =
                if (motion) {
                    expandVertically(
                        animationSpec = tween(250, 0, emphasizedDecelerate),
                        expandFrom = Alignment.Top,
                    )
                } else {
                    EnterTransition.None
                },
            exit =
                if (motion) {
                    // The 120 ms fade finishes before the 250 ms shrink, so the body's content is
                    // gone before the collapse ends.
                    shrinkVertically(
                        animationSpec = tween(250, 0, emphasizedDecelerate),
                        shrinkTowards = Alignment.Top,
                    ) + fadeOut(animationSpec = tween(120))
                } else {
                    ExitTransition.None
                },
        ) {
            // Selecting a fix here updates selected, which recomposes the header snippet and
            // itemLabel with the new activeFix.
            FocusedBody(
                item = item,
                selectedIndex = selected.intValue,
                onSelectFix = { selected.intValue = it },
                loading = loading,
                failed = failed,
                writing = writing,
                actions = actions,
            )
        }
    }
}
