package org.cyretia.android.overlay

/**
 * A toast shown above the pill: the replaced [word], the applied [item] and the item's [index].
 */
data class DrawerToast(
    val word: String,
    val item: DrawerItem,
    val index: Int,
)
