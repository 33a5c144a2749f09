/*
 * Stand-in for androidx.core.content.ContextCompat (androidx core is not served here): the two
 * calls the app makes, answered by the framework Context.
 */
package androidx.core.content

import android.content.Context

object ContextCompat {
    /** PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for this app's process. */
    @JvmStatic
    fun checkSelfPermission(context: Context, permission: String): Int =
        context.checkSelfPermission(permission)

    /** The colour resource [id] in the context's theme. */
    @JvmStatic
    fun getColor(context: Context, id: Int): Int = context.getColor(id)
}
