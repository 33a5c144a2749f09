/*
 * Holds a drawer item's render arguments together with Compose change and default flags, fixed
 * when it is built. Each time it is invoked with a composer and a changed mask, it passes all of
 * them on unchanged and in a fixed order to drawerItemViewLambda17.
 */
package org.cyretia.android.overlay

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/** Recomposition callback: forwards the captured arguments to [drawerItemViewLambda17]. */
class DrawerItemViewKtExternalSyntheticLambda17(
    private val item: DrawerItem,
    private val expanded: Boolean,
    private val groupTintEnabled: Boolean,
    private val pulse: Boolean,
    private val animsOn: Boolean,
    private val actions: DrawerActions,
    private val modifier: Modifier,
    private val text: String,
    private val hidden: Boolean,
    private val onClose: () -> Unit,
    private val offset: Int,
    private val onChange: (Any?) -> Unit,
    private val changedFlags: Int,
    private val changedFlags1: Int,
    private val defaultFlags: Int,
) : (Composer, Int) -> Unit {
    /**
     * The order must match drawerItemViewLambda17's parameters exactly, because many of them are
     * Boolean or Int and a swap would still compile.
     */
    override fun invoke(composer: Composer, changed: Int) {
        drawerItemViewLambda17(
            item, expanded, groupTintEnabled, pulse, animsOn, actions, modifier, text, hidden, onClose, offset,
            onChange, changedFlags, changedFlags1, defaultFlags, composer, changed,
        )
    }
}
