/*
 * Declares two notes an item can carry: STALE and REJECTED.
 */
package org.cyretia.android.overlay

enum class ItemNote {
    STALE,
    REJECTED,
}
