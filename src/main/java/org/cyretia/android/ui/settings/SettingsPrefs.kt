/*
 * Holds small settings-screen helpers: an accessor for the private "service" preferences file, a
 * composable that mirrors one key into Compose state, a trim-then-substring filter for search
 * panels, and a countdown clock. rememberPref keys both its state and its listener on the same
 * prefs and key, so changing either drops the old listener and reads the value again. rememberNow
 * keeps one state across deadline changes and restarts only its waiting loop.
 */
package org.cyretia.android.ui.settings

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlinx.coroutines.delay
import org.cyretia.android.policy.PauseController

/** The shared-preferences file backing all user-facing settings. */
fun Context.settingsPrefs(): SharedPreferences = getSharedPreferences("service", Context.MODE_PRIVATE)

/**
 * Reactive remember-backed reader for one SharedPreferences key: evaluates [read] on first use and
 * re-evaluates it whenever that key (or the whole file) changes.
 */
@Composable
fun <T> rememberPref(prefs: SharedPreferences, key: String, read: (SharedPreferences) -> T): T {
    // Because remember is keyed, a new key starts from a fresh read instead of showing the
    // previous key's value.
    var value by remember(prefs, key) { mutableStateOf(read(prefs)) }
    DisposableEffect(prefs, key) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { changed, k ->
            if (k == null || k == key) value = read(changed)
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        // Catch edits that landed between the initial read above and registering the listener.
        value = read(prefs)
        // Unregistering when the effect is disposed or re-keyed stops an old listener from writing
        // into discarded state.
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    return value
}

/**
 * Shared search-panel helper: filter this list by [query], returning it unchanged for a blank
 * (after-trim) query. Plain case-insensitive substring match via [kotlin.text.contains].
 */
fun List<String>.matching(query: String): List<String> {
    val q = query.trim()
    // A blank query returns the receiver itself, so the caller keeps the same list instance in its
    // original order.
    if (q.isEmpty()) return this
    return filter { it.contains(q, ignoreCase = true) }
}

/**
 * A small remember-backed ticking clock for screens that show a relative countdown. Re-syncs from
 * the injected [clock] on each tick instead of trusting the delay to land exactly on the deadline,
 * with each wait capped at one minute. The effect re-keys on [untilMs] and stops once the current
 * time reaches it (or it is absurdly far in the future).
 */
@Composable
internal fun rememberNow(untilMs: Long, clock: () -> Long = System::currentTimeMillis): Long {
    // This state is not keyed, so the last time shown carries over when untilMs changes until the
    // effect reads the clock again.
    var nowMs by remember { mutableLongStateOf(clock()) }
    LaunchedEffect(untilMs) {
        nowMs = clock()
        while (nowMs + 1 <= untilMs && untilMs < PauseController.FOREVER) {
            // For example, with 90000 ms left the loop waits 60000, reads the clock again, then
            // waits about 30000 before the condition ends the loop.
            delay((untilMs - nowMs).coerceIn(1L, 60_000L))
            nowMs = clock()
        }
    }
    return nowMs
}
