package org.cyretia.android.a11y

/**
 * The input connection to the active IME, offered to the accessibility service through
 * the API 33 `AccessibilityService.getInputMethod()`.
 */
interface ImeConnection {
    /** IME `InputConnection.setSelection` semantics. */
    fun setSelection(start: Int, end: Int)

    /** IME `commitText(text, newCursorPosition, null)` semantics. */
    fun commitText(text: CharSequence, newCursorPosition: Int)
}
