/*
 * Sorts an accessibility node into one of four field kinds, using its class name and multi-line
 * flag. Each kind also has a fixed wire string for storage. parse turns a wire string back into a
 * kind, and of does the classifying.
 */
package org.cyretia.android.policy

/**
 * Which kind of typing field the fallback is reading.
 *
 * The catalog shape is closed, so an unrecognised class returns [OTHER].
 */
enum class FieldKind(
    /** Stable wire/storage name. Deliberately NOT `name.lowercase()`: an enum
     *  default must never become a persisted format. This string reaches durable
     *  storage (the per-type kill switches in [FieldKindSwitches]), so it stays
     *  fixed. */
    val wire: String,
) {
    TEXTAREA("textarea"),
    CONTENTEDITABLE("contenteditable"),
    INPUT_TEXT("input"),
    OTHER("other");

    companion object {
        /**
         * An unknown or null wire string yields null rather than OTHER.
         */
        fun parse(wire: String?): FieldKind? = entries.firstOrNull { it.wire == wire }

        /**
         * Map an AccessibilityNodeInfo `className` + multi-line flag to a [FieldKind].
         * Classes ending in `EditText` or `AutoCompleteTextView` are text inputs;
         * `android.view.View` and `android.webkit.WebView` are containers that can
         * host an editable region.
         */
        fun of(className: String?, multiLine: Boolean): FieldKind = when {
            // Suffix checks come before exact container names: "android.widget.EditText" gives
            // TEXTAREA when multi-line and INPUT_TEXT otherwise. "android.webkit.WebView" gives
            // CONTENTEDITABLE whatever the flag.
            className == null -> OTHER
            className.endsWith("EditText") ||
                className.endsWith("AutoCompleteTextView") ->
                if (multiLine) TEXTAREA else INPUT_TEXT
            className == "android.view.View" ||
                className == "android.webkit.WebView" -> CONTENTEDITABLE
            else -> OTHER
        }
    }
}
