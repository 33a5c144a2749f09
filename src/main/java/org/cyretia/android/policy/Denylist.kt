/*
 * Keeps the set of package names where the service stays inactive, as one live concurrent set that
 * readers may hold on to. loadFrom binds a preferences file, seeds the set from it and starts
 * following its key. add and remove change the set and, once bound, write it back. The write then
 * returns through the listener and replaces the contents in place. The companion reads the stored
 * list without an instance and checks package-name shape.
 */
package org.cyretia.android.policy

import android.content.SharedPreferences
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.Flow

/**
 * Package denylist: the service does nothing in these packages, regardless of
 * consent.
 *
 * Seeded from [DEFAULT_DENYLIST]; editable from the settings UI (add/remove by
 * package name). Edits are live for the running service without restarting it:
 *  - [loadFrom] reads the set AND observes [PREF_KEY]; a change to that key
 *    updates the IN-MEMORY set in place.
 *  - [add]/[remove] mutate the in-memory set and write it to the bound prefs
 *    with apply; the resulting change event flows back through the same
 *    in-place path.
 */
class Denylist(initial: Set<String> = DEFAULT_DENYLIST) {
    /**
     * Null until loadFrom runs; while null, add and remove change memory only and persist nothing.
     */
    @Volatile private var prefs: SharedPreferences? = null
    val packages: MutableSet<String> = ConcurrentHashMap.newKeySet<String>().apply { addAll(initial) }

    /** Follows edits to [PREF_KEY] for the service lifetime. */
    private val follow = SharedPreferences.OnSharedPreferenceChangeListener { prefs, key ->
        if (key == null || key == PREF_KEY) {
            // A cleared key reads as null here and leaves the in-memory set as it was; a null key
            // is treated as possibly this key.
            val stored = prefs.getStringSet(PREF_KEY, null) ?: return@OnSharedPreferenceChangeListener
            // The listener is kept in a field, so a strong reference to it lives as long as this
            // object.
            replaceWith(stored)
        }
    }

    fun contains(packageName: String): Boolean = packages.contains(packageName)

    /** Current set as a sorted list (editor display order). Read-only snapshot. */
    fun snapshot(): List<String> = packages.sorted()

    /** Seed from prefs if present, then observe [PREF_KEY]. Changes replace the
     *  in-memory contents in place. */
    fun loadFrom(prefs: SharedPreferences) {
        // The identity check stops a second registration when the same prefs are passed again, and
        // a previously bound file is unregistered first.
        if (this.prefs !== prefs) {
            this.prefs?.unregisterOnSharedPreferenceChangeListener(follow)
            this.prefs = prefs
            prefs.registerOnSharedPreferenceChangeListener(follow)
        }
        // With no stored key, the constructor's initial set stays in effect.
        val stored = prefs.getStringSet(PREF_KEY, null) ?: return
        replaceWith(stored)
    }

    /** Persist the current set after an editor mutation. */
    fun saveTo(prefs: SharedPreferences) {
        // toSet writes a plain copy, so the stored value is not the live concurrent set.
        prefs.edit().putStringSet(PREF_KEY, packages.toSet()).apply()
    }

    /** Trim; accept only [isPackageName]; persist on change. Returns whether
     *  the set changed. */
    fun add(packageName: String): Boolean {
        val pkg = packageName.trim()
        // Shape is checked after trimming; an invalid name or a duplicate returns false with no
        // write.
        if (!isPackageName(pkg) || !packages.add(pkg)) return false
        prefs?.let(::saveTo)
        return true
    }

    /** Persist on change. Returns whether the set changed. */
    fun remove(packageName: String): Boolean {
        // Removal only trims and does not check shape, so any stored entry can be removed.
        if (!packages.remove(packageName.trim())) return false
        prefs?.let(::saveTo)
        return true
    }

    /** Replace contents in place so live consumers keep their reference. */
    private fun replaceWith(next: Set<String>) {
        // Adding before retaining means the set never passes through empty: {a,b} replaced by
        // {b,c} goes {a,b,c} then {b,c}.
        packages.addAll(next)
        packages.retainAll(next)
    }

    companion object {
        const val PREF_KEY = "denylist.packages"

        /**
         * The persisted denylist as a sorted list, falling back to
         * [DEFAULT_DENYLIST]. [snapshot] is the one-shot read; [asFlow]
         * follows changes to [PREF_KEY].
         */
        fun snapshot(prefs: SharedPreferences): List<String> =
            (prefs.getStringSet(PREF_KEY, null) ?: DEFAULT_DENYLIST).sorted()

        fun asFlow(prefs: SharedPreferences): Flow<List<String>> = prefs.watch(PREF_KEY) { snapshot(it) }

        /**
         * "com.example_1" matches; "example" (one segment) and "com.1x" (a segment starting with a
         * digit) do not.
         */
        private val PACKAGE = Regex("[a-zA-Z][a-zA-Z0-9_]*(\\.[a-zA-Z][a-zA-Z0-9_]*)+")

        /**
         * Shape check for a package name: at least two dot-separated identifier
         * segments, each starting with a letter.
         */
        fun isPackageName(value: String): Boolean = PACKAGE.matches(value)
    }
}

/**
 * Built-in default denylist. Seeded on a fresh install only; editable
 * afterwards from settings.
 */
val DEFAULT_DENYLIST: Set<String> = setOf(
    "cn.tydic.ethiopay",
    "prod.cbe.birr",
    "com.combanketh.mobilebanking",
    "com.cbe.superapp",
    "pegasus.project.awash.mobile.android.bundle.mobilebank",
    "com.sc.awashpay",
    "com.dashen.dashensuperapp",
    "com.boa.boaMobileBanking",
    "com.bunnabanksc.bunnamobile",
    "et.safaricom.mpesa.lifestyle",
    "com.paypal.android.p2pmobile",
    "com.google.android.apps.walletnfcrel",
)
