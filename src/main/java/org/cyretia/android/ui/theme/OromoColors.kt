package org.cyretia.android.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * The Oromo palette: one complete set of colors for the app, with a light ([LightColors]) and a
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
