/*
 * Picks the first field that is both editable and focused from an ordered series of lazy lookups.
 * It stops at the first match, so later lookups never run. Every other non-null node is handed to
 * the caller's release callback, leaving the caller owning only the returned node. An optional
 * Trace records one name=label part per lookup in call order, producing a log line that holds no
 * field contents.
 */
package org.cyretia.android.a11y

import android.view.accessibility.AccessibilityNodeInfo

/**
 * Walks the registered field lookups in order and keeps only the first candidate that is an
 * editable, focused field; every rejected one is handed to the release callback. Split out of
 * the service so the reject-and-try-next rule is testable off-device.
 */
object FieldLocator {

    /** One named way to find candidate fields; [find] is lazy so later probes
     *  never run once an earlier probe yielded a valid field. */
    class Lookup(val name: String, val find: () -> AccessibilityNodeInfo?)

    /**
     * Per-lookup outcome formatted `"name=outcome"`. Only lookup names and fixed kind
     * labels are recorded, no node data.
     */
    class Trace {
        /**
         * Grows by one part per probe and is never cleared, so reusing a Trace across locate calls
         * appends to the same line.
         */
        private val parts = ArrayList<String>()

        /** Record one probe: [kind] is [kindOf]'s fixed label (never node data). */
        fun add(name: String, kind: String) {
            parts.add("$name=$kind")
        }

        /** All recorded parts joined by spaces, e.g. `a=field b=not-focused`. */
        fun line(): String = parts.joinToString(" ")

        override fun toString(): String = line()
    }

    /**
     * Fixed outcome label for one probe result: a valid field, or the FIRST gate it
     * failed in check order. Collapses null/failed lookups to "none".
     */
    fun kindOf(node: AccessibilityNodeInfo?): String = when {
        // Editability is checked before focus, so a node that is neither reports "not-editable".
        node == null -> "none"
        !node.isEditable -> "not-editable"
        !node.isFocused -> "not-focused"
        else -> "field"
    }

    /**
     * Returns the first node whose [kindOf] is "field"; every other non-null node returned
     * by a lookup is passed to [release]; null if none of the lookups yields a field.
     * Exceptions thrown by a lookup are contained per lookup (treated as no node).
     *
     * When [trace] is given, one part per probe is recorded before its result is released.
     */
    fun locate(
        lookups: Sequence<Lookup>,
        release: (AccessibilityNodeInfo) -> Unit = {},
        trace: Trace? = null,
    ): AccessibilityNodeInfo? {
        for (lookup in lookups) {
            // runCatching turns any exception from find into null. A failing lookup is therefore
            // recorded as "none" and the loop moves on to the next one.
            val candidate = runCatching { lookup.find() }.getOrNull()
            val kind = kindOf(candidate)
            trace?.add(lookup.name, kind)
            // The matching node is returned without being released, so ownership passes to the
            // caller.
            if (kind == "field") return candidate
            if (candidate != null) release(candidate)
        }
        // Null is also returned for an empty sequence, with nothing traced.
        return null
    }
}
