/*
 * Implements DrawerActions with empty bodies, so the drawer can be drawn in the film while every
 * action call has no effect on keys, the dictionary or the drawer itself.
 */
package org.cyretia.android.onboarding

import org.cyretia.android.overlay.DrawerActions

// Drawer actions that do nothing, for the drawer as the film shows it.
// `growPeek` keeps the interface's default.
object StillActions : DrawerActions {
    override fun accept(key: String, replacement: String) {}
    override fun dismiss(key: String) {}
    override fun addToDictionary(key: String) {}
    override fun retry() {}
    override fun bannerAction() {}
    override fun dismissNotice() {}
    override fun undoToast() {}
    override fun focus(key: String) {}
    override fun close() {}
    override fun expand() {}
    override fun collapse() {}
}
