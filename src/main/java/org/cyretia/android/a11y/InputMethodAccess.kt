/*
 * Lets an accessibility service reach the active input method's connection on API 33 and later.
 * enable sets the input-method flag on the service info, which makes the connection reachable.
 * connection then wraps the current InputConnection in an ImeConnection. It returns null whenever
 * any link in that chain is missing.
 */
package org.cyretia.android.a11y

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.os.Build
import org.cyretia.android.log.AppLog

/**
 * API 33 gate: sets the FLAG_INPUT_METHOD_EDITOR flag that makes the
 * AccessibilityInputConnection reachable on Android 13+. Below API 33 enable() is a
 * no-op and connection() returns null.
 */
object InputMethodAccess {
    private const val TAG = "OromoIME"

    fun enable(service: AccessibilityService) {
        if (Build.VERSION.SDK_INT < 33) return
        val info = service.serviceInfo ?: return
        // Returns early when the flag is already set, so serviceInfo is not written back again.
        if (info.flags and AccessibilityServiceInfo.FLAG_INPUT_METHOD_EDITOR != 0) return
        info.flags = info.flags or AccessibilityServiceInfo.FLAG_INPUT_METHOD_EDITOR
        // Changing flags on the fetched object alone does not apply them. The info is written back
        // through the serviceInfo setter.
        service.serviceInfo = info
    }

    /** The active IME's live connection, or null (pre-33, no input method, input not
     *  started or no current connection). */
    fun connection(service: AccessibilityService): ImeConnection? =
        if (Build.VERSION.SDK_INT >= 33) connection33(service) else null

    @androidx.annotation.RequiresApi(33)
    private fun connection33(service: AccessibilityService): ImeConnection? {
        val im = service.inputMethod ?: return null
        // Without a started input there is no editor to target, so no wrapper is built.
        if (!im.currentInputStarted) return null
        val c = im.currentInputConnection ?: return null
        // The wrapper holds the connection captured at this call and is not refreshed if the input
        // changes later. commitText passes null for the text attribute argument.
        return object : ImeConnection {
            override fun setSelection(start: Int, end: Int) = c.setSelection(start, end)
            override fun commitText(text: CharSequence, newCursorPosition: Int) =
                c.commitText(text, newCursorPosition, null)
        }.also { AppLog.d(TAG, "input connection ready") }
    }
}
