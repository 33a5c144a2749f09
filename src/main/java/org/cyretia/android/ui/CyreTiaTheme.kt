/*
 * Wraps content in the app's theme: the Oromo palette through LocalOromoColors, and a Material 3
 * colour scheme and typography taken from the same palette and type scale, so Material components
 * such as buttons, chips and switches match the app's own drawing.
 */
package org.cyretia.android.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import org.cyretia.android.ui.theme.DarkColors
import org.cyretia.android.ui.theme.LocalOromoColors
import org.cyretia.android.ui.theme.OromoColors
import org.cyretia.android.ui.theme.OromoType
import org.cyretia.android.ui.theme.lightColors

/**
 * The app theme. [darkOverride] forces the light (false) or dark (true) palette; null follows
 * the system setting.
 */
@Composable
fun CyreTiaTheme(darkOverride: Boolean? = null, content: @Composable () -> Unit) {
    val dark = darkOverride ?: isSystemInDarkTheme()
    val colors = if (dark) DarkColors else lightColors
    CompositionLocalProvider(LocalOromoColors provides colors) {
        MaterialTheme(
            colorScheme = colorScheme(colors),
            typography = Typography(
                bodyLarge = OromoType.bodyLg,
                bodyMedium = OromoType.body,
                labelLarge = OromoType.label,
            ),
            content = content,
        )
    }
}

/** The Material roles filled from the palette; roles not named keep Material's baseline. */
private fun colorScheme(c: OromoColors): ColorScheme {
    val base = if (c.dark) darkColorScheme() else lightColorScheme()
    return base.copy(
        primary = c.accent,
        onPrimary = c.onAccent,
        primaryContainer = c.accentSoft,
        onPrimaryContainer = c.onAccentSoft,
        secondary = c.secondary,
        secondaryContainer = c.accentSoft,
        onSecondaryContainer = c.onAccentSoft,
        background = c.surface,
        onBackground = c.ink,
        surface = c.surface,
        onSurface = c.ink,
        surfaceVariant = c.surfaceContainerHigh,
        onSurfaceVariant = c.inkMuted,
        surfaceContainerLow = c.surfaceContainer,
        surfaceContainer = c.surfaceContainer,
        surfaceContainerHigh = c.surfaceContainerHigh,
        outline = c.outline,
        outlineVariant = c.line,
        error = c.error,
        onError = c.onError,
        errorContainer = c.errorSoft,
        inverseSurface = c.inverse,
        inverseOnSurface = c.onInverse,
        scrim = c.scrim,
    )
}
