/*
 * Supplies a lifecycle and a saved-state registry for views hosted outside an activity. install
 * attaches this instance to a view tree so that Compose content can find both owners. resume moves
 * the lifecycle once, straight from INITIALIZED to RESUMED, after restoring an empty saved state.
 * destroy then moves it to DESTROYED.
 */
package org.cyretia.android.overlay

import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner

/**
 * Lifecycle and saved-state owner for the overlay's views, which live outside any
 * activity.
 */
internal class OverlayLifecycleOwner : SavedStateRegistryOwner {
    private val registry = LifecycleRegistry(this)
    private val savedState = SavedStateRegistryController.create(this)
    override val lifecycle: Lifecycle get() = registry
    override val savedStateRegistry: SavedStateRegistry get() = savedState.savedStateRegistry

    fun resume() {
        // resume runs only from INITIALIZED, so a second call, or a call after destroy, does
        // nothing.
        if (registry.currentState != Lifecycle.State.INITIALIZED) return
        // performRestore has to run once before the lifecycle moves on; there is no
        // saved bundle to put back.
        savedState.performRestore(null)
        registry.currentState = Lifecycle.State.RESUMED
    }

    fun destroy() {
        // An owner that was never resumed stays INITIALIZED, so destroy acts only after resume.
        if (registry.currentState == Lifecycle.State.INITIALIZED) return
        registry.currentState = Lifecycle.State.DESTROYED
    }

    /** Wires [view] as the root of a Compose hierarchy owned by this instance. */
    fun install(view: View) {
        view.setViewTreeLifecycleOwner(this)
        view.setViewTreeSavedStateRegistryOwner(this)
    }
}
