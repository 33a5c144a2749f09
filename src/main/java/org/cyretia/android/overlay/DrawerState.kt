/*
 * Keeps the drawer sheet's state in Compose snapshot state, so any UI that reads a property
 * recomposes when it changes. Writers set the content, focus, status flags and measured geometry.
 * The derived getters `focused`, `remaining` and `scrimFraction` compute their values again from
 * those properties on every read. `clear()` puts the per-session values back to their defaults and
 * leaves the measured geometry as it is.
 */
package org.cyretia.android.overlay

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The observable state of the drawer. Every property is backed by Compose state, so any
 * change here triggers recomposition of whatever reads it.
 */
internal class DrawerState {
    // Content of the open sheet.
    var items: List<DrawerItem> by mutableStateOf(emptyList())

    /**
     * Backing store for `focusedKey`; it is private so every write goes through the setter that
     * also moves `revealFor`.
     */
    private var focusKey: String? by mutableStateOf(null)

    /** The focused issue's key. Setting it also points [revealFor] at that issue. */
    var focusedKey: String?
        get() = focusKey
        set(value) {
            focusKey = value
            // Each focus change resets the reveal target; `revealFor` can later be set on its own,
            // for example to null, without changing focus.
            revealFor = value
        }

    // Which card the reveal follows; null = none.
    var revealFor: String? by mutableStateOf<String?>(null)

    // Sheet-level status flags; independent of each other, so several may be set at once.
    var loading: Boolean by mutableStateOf(false)

    var failed: Boolean by mutableStateOf(false)

    var writing: Boolean by mutableStateOf(false)

    var banner: DrawerBanner? by mutableStateOf<DrawerBanner?>(null)

    // The toast shown above the pill (see DrawerToast).
    var toast: DrawerToast? by mutableStateOf<DrawerToast?>(null)

    var allClear: Boolean by mutableStateOf(false)

    // Live sheet height, read by [scrimFraction].
    var heightPx: Float by mutableFloatStateOf(0f)

    // The sheet's snap heights and the screen height.
    var peekPx: Int by mutableIntStateOf(0)

    var expandedPx: Int by mutableIntStateOf(0)

    var screenPx: Int by mutableIntStateOf(0)

    // The bottom inset the sheet content rests above.
    var bottomInsetPx: Int by mutableIntStateOf(0)

    // The stop the sheet currently sits at.
    var stop: SheetStop by mutableStateOf(SheetStop.CLOSED)

    // True while the sheet is in full-window mode.
    var fullWindow: Boolean by mutableStateOf(false)

    /** The item whose key is [focusedKey], or null. */
    val focused: DrawerItem?
        get() = items.firstOrNull { it.key == focusedKey }

    /** Number of items with no applied choice yet. */
    val remaining: Int
        get() = items.count { it.applied == null }

    /**
     * Opacity of the scrim: 0 up to half the screen height, then ramps linearly to 1 over the
     * next 40% of the screen height. 0 while the screen height is unknown.
     */
    val scrimFraction: Float
        get() = if (screenPx <= 0) 0f else ((heightPx / screenPx - 0.5f) / 0.4f).coerceIn(0f, 1f)

    /**
     * Resets content, focus, status flags, height, stop and mode to their defaults. The snap
     * heights, screen height and bottom inset are kept.
     */
    fun clear() {
        // With no items, `focused` reads null and `remaining` reads 0.
        items = emptyList()
        focusedKey = null
        revealFor = null
        loading = false
        failed = false
        writing = false
        banner = null
        toast = null
        allClear = false
        // A zero height makes `scrimFraction` 0. With screenPx 2000: heightPx 1000 gives
        // (0.5-0.5)/0.4 = 0, heightPx 1400 gives 0.5, and heightPx 1800 or more gives 1.
        heightPx = 0f
        stop = SheetStop.CLOSED
        fullWindow = false
    }
}
