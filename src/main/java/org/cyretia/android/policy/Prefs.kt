/*
 * Turns one preference key into a conflated Flow that emits the current value when collected and
 * again when that key changes or the listener reports a null key; the listener is removed when
 * collection stops.
 */
package org.cyretia.android.policy

import android.content.SharedPreferences
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.conflate

/** Map a preference into a cold Flow of its current value. */
fun <T> SharedPreferences.watch(key: String, read: (SharedPreferences) -> T): Flow<T> =
    callbackFlow {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { p, changed ->
            if (changed == null || changed == key) trySend(read(p))
        }
        registerOnSharedPreferenceChangeListener(listener)
        // Registering before the first read means a change between them still emits.
        trySend(read(this@watch))
        awaitClose { unregisterOnSharedPreferenceChangeListener(listener) }
    }.conflate()
