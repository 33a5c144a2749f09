/*
 * Wraps overlay content in CyreTiaTheme and replaces LocalContext with a context set to the
 * in-app language, so resources inside resolve in that language.
 */
package org.cyretia.android.ui.overlay

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

import org.cyretia.android.ui.CyreTiaTheme
import org.cyretia.android.ui.inAppLanguage

/**
 * Wraps [content] in the app theme and provides a [LocalContext] localized to
 * the in-app language.
 */
@Composable
fun OverlayTheme(darkOverride: Boolean? = null, content: @Composable () -> Unit) {
    CyreTiaTheme(darkOverride) {
        val context = LocalContext.current
        // Keyed on the outer context, so inAppLanguage runs again only when that context changes.
        val localizedContext = remember(context) { context.inAppLanguage() }
        CompositionLocalProvider(
            LocalContext provides localizedContext,
            content = content,
        )
    }
}
