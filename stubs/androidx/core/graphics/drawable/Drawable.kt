/*
 * Stand-in for androidx.core.graphics.drawable.toBitmap (androidx core-ktx is not served here):
 * draws the drawable into a new bitmap of the asked size with the framework Canvas.
 */
package androidx.core.graphics.drawable

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

fun Drawable.toBitmap(
    width: Int = intrinsicWidth,
    height: Int = intrinsicHeight,
    config: Bitmap.Config? = null,
): Bitmap {
    if (this is BitmapDrawable && bitmap != null && (config == null || bitmap.config == config)) {
        // A bitmap of the right size is handed out as it is; another size is scaled.
        return if (bitmap.width == width && bitmap.height == height) bitmap
        else Bitmap.createScaledBitmap(bitmap, width, height, true)
    }
    val out = Bitmap.createBitmap(width, height, config ?: Bitmap.Config.ARGB_8888)
    // The drawable is drawn over the whole bitmap, and its own bounds are put back afterwards.
    val old = copyBounds()
    setBounds(0, 0, width, height)
    draw(Canvas(out))
    setBounds(old)
    return out
}
