/*
 * Stand-in for androidx.savedstate's View extension setViewTreeSavedStateRegistryOwner
 * (Android-only; the desktop savedstate jar lacks it): the owner is kept as a tag on the view.
 */
@file:JvmName("ViewTreeSavedStateRegistryOwner")

package androidx.savedstate

import android.view.View

/** Tag key for the owner; above the range that View.setTag refuses, away from aapt's ids. */
private const val TAG_SAVED_STATE_REGISTRY_OWNER = 0x7e000002

@JvmName("set")
fun View.setViewTreeSavedStateRegistryOwner(owner: SavedStateRegistryOwner?) {
    setTag(TAG_SAVED_STATE_REGISTRY_OWNER, owner)
}
