/*
 * Lets a transfer started from one screen finish and report after that screen is gone. run marks
 * the object busy, does the work on the given dispatcher, then stores the message and its time;
 * the screen shows result and then calls forget. The scope belongs to this single shared object
 * and runs on the main thread.
 */
package org.cyretia.android.ui.settings

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Runs dictionary imports and exports outside any one screen, holding the
 * outcome so it survives the screen that started the transfer.
 */
object DictionaryTransfer {
    // True while a transfer runs; further taps are ignored until it finishes.
    val busy = MutableStateFlow(false)

    val result = MutableStateFlow<String?>(null)

    /** When the held result was produced, so a stale one can be ignored. */
    @Volatile
    var resultAtMs: Long = 0
        private set

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Runs [work] on [io], holding the result for the screen to show. A transfer
     * already running makes a second call a no-op rather than a queue.
     */
    fun run(io: CoroutineDispatcher, work: () -> String) {
        if (busy.value) return
        busy.value = true
        scope.launch {
            try {
                val message = withContext(io) { work() }
                // resultAtMs is set before result, so a reader woken by the new message already
                // sees its time.
                resultAtMs = System.currentTimeMillis()
                result.value = message
            } finally {
                // This sits in finally so busy clears even when work throws.
                busy.value = false
            }
        }
    }

    /** Clears the held result once it has been shown; does nothing while a transfer runs. */
    fun forget() {
        if (!busy.value) result.value = null
    }
}
