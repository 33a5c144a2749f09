/*
 * Supplies a DrawerActions implementation whose every callback ignores its arguments and returns
 * at once, for drawer screens that need actions to exist but do nothing.
 */
package org.cyretia.android.debug

import org.cyretia.android.overlay.DrawerActions

/** The explicit no-op [DrawerActions]. */
internal object NoActions : DrawerActions {
    override fun focus(key: String) {}
    override fun bannerAction() {}
    override fun dismissNotice() {}
    override fun undoToast() {}
    override fun accept(key: String, replacement: String) {}
    override fun dismiss(key: String) {}
    override fun addToDictionary(key: String) {}
    override fun retry() {}
    override fun expand() {}
    override fun collapse() {}
    override fun close() {}
}
