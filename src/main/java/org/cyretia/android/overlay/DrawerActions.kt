/*
 * Callbacks through which the drawer view reports user intents, with items named by their key
 * string; growPeek is the only method with a default body.
 */
package org.cyretia.android.overlay

/** Drawer intents the view reports. */
interface DrawerActions {
    fun accept(key: String, replacement: String)
    fun dismiss(key: String)
    fun addToDictionary(key: String)
    fun focus(key: String)
    fun undoToast()
    fun retry()
    fun bannerAction()
    fun expand()
    fun collapse()
    fun close()

    /** Reports a size in px; does nothing by default. */
    fun growPeek(px: Int) {}

    fun dismissNotice()
}
