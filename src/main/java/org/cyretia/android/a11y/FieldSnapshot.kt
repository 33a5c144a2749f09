/*
 * Copies a focused text field's values into plain immutable properties, so they outlive the live
 * node and compare by value as a data class. It lazily finds the word at the caret through
 * Tokenizer.
 */
package org.cyretia.android.a11y

import android.graphics.Rect

/**
 * An immutable snapshot of a focused text field holding only plain values
 * (CharSequence/Int/String/Rect), never a live accessibility node reference.
 */
data class FieldSnapshot(
    val text: CharSequence,
    val selectionStart: Int,
    val selectionEnd: Int,
    val packageName: String,
    val className: String?,
    val isPassword: Boolean,
    val isShowingHintText: Boolean,
    val boundsInScreen: Rect,
    /** Id of the window the node lived in (-1 = unknown). */
    val windowId: Int = -1,
    val multiLine: Boolean = false,
    /** Key of the node this snapshot was read from (0 = unknown). */
    val nodeKey: Int = 0,
) {
    /** Word at the caret (caret anchored at selectionStart). Null when the caret is
     *  not placed (selectionStart < 0). Computed once on first access. */
    val wordAtCursor: String? by lazy {
        // The caret is passed as the empty range start..start, so selectionStart 4 gives 4..4 and
        // selectionEnd plays no part in the word lookup.
        if (selectionStart >= 0) Tokenizer.cursorWord(text, selectionStart..selectionStart)
        else null
    }
}
