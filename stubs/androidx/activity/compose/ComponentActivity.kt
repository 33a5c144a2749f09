/*
 * Stand-in for androidx.activity.compose's setContent (activity-compose is not served here): the
 * activity's content view becomes a ComposeView composing [content]; a second call recomposes
 * that view with the new content.
 */
package androidx.activity.compose

import android.content.Context
import android.content.ContextWrapper
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    val existing = composeView
    if (existing != null) {
        existing.setContent(content)
        return
    }
    // The activity owns the view tree, so the composition finds its lifecycle from any view.
    window.decorView.setViewTreeLifecycleOwner(this)
    window.decorView.setViewTreeSavedStateRegistryOwner(this)
    val view = ComposeView(this)
    view.setContent(content)
    setContentView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
}

/** The ComponentActivity this context is or wraps, if any. */
internal tailrec fun Context.findComponentActivity(): ComponentActivity? = when (this) {
    is ComponentActivity -> this
    is ContextWrapper -> baseContext?.findComponentActivity()
    else -> null
}
