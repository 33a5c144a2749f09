/*
 * Builds the ordered page names: fixed pages, then one drawer-slug page per sample, then kitPages.
 */
package org.cyretia.android.debug

/**
 * Every catalog page: the fixed element pages, one page per drawer sample,
 * then the kit pages.
 */
object Catalog {
    val pages: List<String> = listOf("tokens", "icons", "pill", "popups", "welcome-cards") +
        DrawerSample.entries.map { "drawer-${it.slug}" } +
        kitPages
}
