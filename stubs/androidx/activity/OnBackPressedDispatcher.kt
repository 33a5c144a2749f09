/*
 * Stand-in for androidx.activity.OnBackPressedDispatcher / OnBackPressedCallback (androidx
 * activity is not served here): a back press goes to the most recently added enabled callback,
 * or to the fallback when none is enabled.
 */
package androidx.activity

class OnBackPressedDispatcher(private val fallbackOnBackPressed: Runnable? = null) {
    private val callbacks = ArrayDeque<OnBackPressedCallback>()

    fun addCallback(callback: OnBackPressedCallback) {
        callbacks.addLast(callback)
        callback.removals += { callbacks.remove(callback) }
    }

    fun onBackPressed() {
        val callback = callbacks.lastOrNull { it.isEnabled }
        if (callback != null) callback.handleOnBackPressed() else fallbackOnBackPressed?.run()
    }
}

abstract class OnBackPressedCallback(enabled: Boolean) {
    var isEnabled: Boolean = enabled
    internal val removals = mutableListOf<() -> Unit>()

    abstract fun handleOnBackPressed()

    /** Takes this callback off every dispatcher it was added to. */
    fun remove() {
        removals.forEach { it() }
        removals.clear()
    }
}
