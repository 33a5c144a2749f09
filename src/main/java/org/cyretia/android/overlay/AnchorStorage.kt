/*
 * Persists each target app's pill placement in SharedPreferences under two separate key families,
 * one for the corner anchor and one for the free-drag spot. The key helpers build both families
 * from the raw package name. Reads parse the stored string each time. Writes go through apply, so
 * the change is visible in memory at once and reaches disk asynchronously. observe turns
 * preference-change callbacks for one app's anchor key into a deduplicated Flow.
 */
package org.cyretia.android.overlay

import android.content.SharedPreferences
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Per-target-app pill-anchor memory, on [SharedPreferences].
 *
 * Keyed `pill.anchor.<package>`. [observe] is cold until collected and unregisters its
 * listener on cancellation; cancelling the collecting coroutine releases it.
 */
class AnchorStorage(private val sp: SharedPreferences) {

    /** The remembered corner for [packageName], as parsed from the stored value (possibly none). */
    fun get(packageName: String): Corner = Corner.parse(sp.getString(key(packageName), null))

    /**
     * The remembered corner for [packageName], or null when unset. Distinguishes "no
     * memory" from a stored value.
     */
    fun corner(packageName: String): Corner? =
        sp.getString(key(packageName), null)?.let { Corner.parse(it) }

    /** Park [packageName]'s pill at [anchor]. */
    fun put(packageName: String, anchor: Corner) {
        // Registered listeners, including the ones observe sets up, are notified of this write.
        sp.edit().putString(key(packageName), anchor.wire).apply()
    }

    // --- Free-drag spots (per app). Separate keys from the corner anchor above, so
    // corner memory and free-drag memory coexist and neither clobbers the other.

    /** The remembered free-drag spot for [packageName], parsed from the stored value. */
    fun spot(packageName: String): PillSpot? =
        PillSpot.parse(sp.getString(spotKey(packageName), null))

    /**
     * The remembered free-drag spot for [packageName] snapped to an edge, or null when
     * there is none. The snapped spot is written back when it differs from the stored one.
     */
    fun edgeSpot(packageName: String): PillSpot? {
        val stored = spot(packageName) ?: return null
        val clamped = snapToEdge(stored)
        // Writing the snapped spot back means the next call finds nothing to change and does not
        // write again.
        if (clamped != stored) putSpot(packageName, clamped)
        return clamped
    }

    /** Remember [spot] as [packageName]'s free-drag location. */
    fun putSpot(packageName: String, spot: PillSpot) {
        sp.edit().putString(spotKey(packageName), spot.wire).apply()
    }

    /**
     * The remembered anchor corner for [packageName] as a cold [Flow]. A new collector
     * emits the current value; only changes to this app's key (or a full clear) re-read
     * it, and repeated values are filtered out. The listener unregisters on cancellation
     * (`awaitClose`).
     */
    fun observe(packageName: String): Flow<Corner> = callbackFlow {
        val k = key(packageName)
        // A null key is what newer platform versions pass after the preferences are cleared.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, changed ->
            if (changed == k || changed == null) trySend(get(packageName))
        }
        // The listener is registered before the first value is sent, so a change made between the
        // read and the registration is not lost.
        sp.registerOnSharedPreferenceChangeListener(listener)
        trySend(get(packageName))
        // awaitClose suspends until the collector is cancelled, and only then removes the
        // listener.
        awaitClose { sp.unregisterOnSharedPreferenceChangeListener(listener) }
    }.distinctUntilChanged()

    companion object {
        const val PREFS_NAME = "overlay"
        const val KEY_PREFIX = "pill.anchor."
        const val SPOT_PREFIX = "pill.spot."

        // The distinct prefixes keep an app's anchor key and spot key apart, so one write never
        // overwrites the other.
        fun key(packageName: String): String = KEY_PREFIX + packageName
        fun spotKey(packageName: String): String = SPOT_PREFIX + packageName
    }
}
