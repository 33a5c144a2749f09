/*
 * Stand-in for Compose's Android-only LocalContext and LocalConfiguration (not in the desktop
 * jars): ComposeView provides its context and that context's resource configuration.
 */
package androidx.compose.ui.platform

import android.content.Context
import android.content.res.Configuration
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext = staticCompositionLocalOf<Context> { error("CompositionLocal LocalContext not present") }

val LocalConfiguration = compositionLocalOf<Configuration> {
    error("CompositionLocal LocalConfiguration not present")
}
