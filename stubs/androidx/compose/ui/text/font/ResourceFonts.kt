/*
 * Stand-in for Compose's Android font loading of R.font resources (the desktop jars have
 * Font(resId) but cannot load it): Font(resId, weight) reads the font file's bytes from the app's
 * resources and gives the desktop font made from them. With no style given, Kotlin picks this
 * over the desktop jar's Font(resId, weight, style = Normal).
 */
package androidx.compose.ui.text.font

import android.app.ActivityThread
import androidx.compose.ui.text.platform.Font as DataFont

fun Font(resId: Int, weight: FontWeight): Font {
    val resources = ActivityThread.currentApplication().resources
    val bytes = resources.openRawResource(resId).use { it.readBytes() }
    return DataFont("android-font:" + resources.getResourceEntryName(resId), bytes, weight, FontStyle.Normal)
}
