/*
 * Stand-in for Compose's Android-only resource readers stringResource, pluralStringResource and
 * booleanResource (not in the desktop jars): they read the app's real resources through
 * LocalContext, and follow LocalConfiguration, so a new configuration reads them again.
 */
package androidx.compose.ui.res

import android.content.res.Resources
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext

@Composable
@ReadOnlyComposable
private fun resources(): Resources {
    LocalConfiguration.current
    return LocalContext.current.resources
}

@Composable
@ReadOnlyComposable
fun stringResource(id: Int, vararg formatArgs: Any): String =
    if (formatArgs.isEmpty()) resources().getString(id) else resources().getString(id, *formatArgs)

@Composable
@ReadOnlyComposable
fun pluralStringResource(id: Int, count: Int, vararg formatArgs: Any): String =
    if (formatArgs.isEmpty()) resources().getQuantityString(id, count)
    else resources().getQuantityString(id, count, *formatArgs)

@Composable
@ReadOnlyComposable
fun booleanResource(id: Int): Boolean = resources().getBoolean(id)
