/*
 * Lists the three status banners that the drawer can show.
 */
package org.cyretia.android.overlay

/** Drawer status banners. */
enum class DrawerBanner {
    OFFLINE,
    PAUSED,
    UNDO_NOTICE,
}
