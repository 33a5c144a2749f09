package org.cyretia.android.ui.theme

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * The Oromo palette: one complete set of colors for the app, with a light ([lightColors]) and a
 * dark ([DarkColors]) variant.
 */
data class OromoColors(
    // brand
    val brand: Color,
    val brandGold: Color,
    val onBrand: Color,
    // surfaces
    val surface: Color,
    val surfaceContainer: Color,
    val surfaceContainerHigh: Color,
    /** Raised card/panel surface. */
    val surfaceRaised: Color,
    /** Sunken surface. */
    val surfaceSunken: Color,
    val line: Color,
    val outline: Color,
    // ink
    val ink: Color,
    val inkMuted: Color,
    val struckBg: Color,
    // accent
    val accent: Color,
    val accentText: Color,
    val accentStrong: Color,
    val onAccent: Color,
    val accentSoft: Color,
    val onAccentSoft: Color,
    // secondary
    val secondary: Color,
    val secondarySoft: Color,
    val onSecondarySoft: Color,
    // fix / success
    val fix: Color,
    val fixSoft: Color,
    // flag / destructive
    val error: Color,
    val onError: Color,
    /** Error text on neutral surfaces. */
    val errorText: Color,
    val errorSoft: Color,
    // status / score
    val warn: Color,
    val warnSoft: Color,
    val unknown: Color,
    // inverse / scrim
    val inverse: Color,
    val onInverse: Color,
    val scrim: Color,
    val dark: Boolean,
)

// Light — the app's default.
val lightColors = OromoColors(
    brand = Color(0xFF1B6B3A),
    brandGold = Color(0xFFF2B84B),
    onBrand = Color(0xFFFFFFFF),
    surface = Color(0xFFFBFCF8),
    surfaceContainer = Color(0xFFEEF2EB),
    surfaceContainerHigh = Color(0xFFE6EBE3),
    surfaceRaised = Color(0xFFFFFFFF),
    surfaceSunken = Color(0xFFEEF2EB),
    line = Color(0xFFDDE3DA),
    outline = Color(0xFF737A72),
    ink = Color(0xFF1A1C19),
    inkMuted = Color(0xFF5C635B),
    struckBg = Color(0xFFE6EBE3),
    accent = Color(0xFF1B6B3A),
    accentText = Color(0xFF1B6B3A),
    accentStrong = Color(0xFF1B6B3A),
    onAccent = Color(0xFFFFFFFF),
    accentSoft = Color(0xFFD5EBDB),
    onAccentSoft = Color(0xFF0B3A1D),
    secondary = Color(0xFF8A5A00),
    secondarySoft = Color(0xFFFFE2B0),
    onSecondarySoft = Color(0xFF5A3B00),
    fix = Color(0xFF1B6B3A),
    fixSoft = Color(0xFFD5EBDB),
    error = Color(0xFFC8302A),
    onError = Color(0xFFFFFFFF),
    errorText = Color(0xFFB3261E),
    errorSoft = Color(0xFFFCE9E7),
    warn = Color(0xFF8A5300),
    warnSoft = Color(0xFFFDF1DC),
    unknown = Color(0xFF5C635B),
    inverse = Color(0xFF2E312D),
    onInverse = Color(0xFFF0F4EC),
    scrim = Color(0x52000000),
    dark = false,
)

// Dark — same brand colors, dark surfaces and light ink.
val DarkColors = OromoColors(
    brand = Color(0xFF1B6B3A),
    brandGold = Color(0xFFF2B84B),
    onBrand = Color(0xFFFFFFFF),
    surface = Color(0xFF111512),
    surfaceContainer = Color(0xFF1A1F1B),
    surfaceContainerHigh = Color(0xFF242A25),
    surfaceRaised = Color(0xFF2A302B),
    surfaceSunken = Color(0xFF0B0E0C),
    line = Color(0xFF343B35),
    outline = Color(0xFF8B948A),
    ink = Color(0xFFE2E6DF),
    inkMuted = Color(0xFFA9B2A8),
    struckBg = Color(0xFF343B35),
    accent = Color(0xFF7FD69B),
    accentText = Color(0xFF7FD69B),
    accentStrong = Color(0xFF7FD69B),
    onAccent = Color(0xFF00391B),
    accentSoft = Color(0xFF1F4D30),
    onAccentSoft = Color(0xFFC2EFCD),
    secondary = Color(0xFFF1BE5B),
    secondarySoft = Color(0xFF4A3500),
    onSecondarySoft = Color(0xFFFFDFA0),
    fix = Color(0xFF7FD69B),
    fixSoft = Color(0xFF1F4D30),
    error = Color(0xFFD93A30),
    onError = Color(0xFFFFFFFF),
    errorText = Color(0xFFF2B8B5),
    errorSoft = Color(0xFF3A1D1B),
    warn = Color(0xFFF2BD5B),
    warnSoft = Color(0xFF3A2C12),
    unknown = Color(0xFF5C6A5E),
    inverse = Color(0xFFE2E6DF),
    onInverse = Color(0xFF1A1C19),
    scrim = Color(0x8C000000),
    dark = true,
)

/** The active palette; defaults to [lightColors]. */
val LocalOromoColors: ProvidableCompositionLocal<OromoColors> = staticCompositionLocalOf { lightColors }
