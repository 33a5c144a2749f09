/*
 * Gathers the fixed palette for painting the onboarding film and the screens it shows. Every value
 * is a Compose Color built from a 0xAARRGGBB literal, so the first byte sets opacity, from 0x00
 * (clear) to 0xFF (solid).
 */
package org.cyretia.android.onboarding

import androidx.compose.ui.graphics.Color

/** Colours of the onboarding film. */
internal object FilmInk {
    // ─── the film ──────────────────────────────────────────────────────────
    val stage = Color(0xFF0F2417)
    /**
     * Alpha 0x29 is 41 of 255, about 16 percent, so this green only tints what lies beneath it.
     */
    val hairTrack = Color(0x291B6B3A)
    val glyph = Color(0xA8121613)
    val dim = Color(0xFF0B140E)
    val spotDim = Color(0xFF06130B)

    // ─── plates ────────────────────────────────────────────────────────────
    val plateRed = Color(0xFFB3261E)
    val plateBlack = Color(0xFF1A1C19)

    // ─── finger ────────────────────────────────────────────────────────────
    val fingerFill = Color(0x471A1C19)
    /**
     * Like fingerFill, shade and glow are translucent, so stacking them darkens or tints the frame
     * instead of covering it.
     */
    val fingerShade = Color(0x1F000000)
    val fingerGlow = Color(0x591B6B3A)

    // ─── VHS ───────────────────────────────────────────────────────────────
    val vhsLine = Color(0x17FFFFFF)
    /**
     * At alpha 0x47 (71 of 255), the band is about three times as opaque as vhsLine at 0x17.
     */
    val vhsBand = Color(0x47FFFFFF)

    // ─── native stage ──────────────────────────────────────────────────────
    val ink = Color(0xFF1A1C19)
    val muted = Color(0xFF5C635B)
    val placeholder = Color(0xFF8A9097)
    val barLine = Color(0xFFE1E5E9)
    val back = Color(0xFF3D4248)

    // ─── keyboard ──────────────────────────────────────────────────────────
    val keyboard = Color(0xFFE6E8EC)
    val key = Color(0xFFFFFFFF)
    val keyOn = Color(0xFFB9C0CA)
    val keyWide = Color(0xFFD2D6DC)
    /**
     * Black at alpha 0x24, about 14 percent, so it shades keys without hiding them.
     */
    val keyShade = Color(0x24000000)

    val badRed = Color(0xFFC8302A)

    // ─── messaging apps ────────────────────────────────────────────────────
    val telegram = Color(0xFF2AABEE)
    val telegramWall = Color(0xFFDFE4E8)
    val outBlue = Color(0xFFDBE8FF)

    val whatsapp = Color(0xFF1FA855)
    val whatsappWall = Color(0xFFEFE7DE)
    val whatsappOut = Color(0xFFD9FDD3)

    val messages = Color(0xFF2F6FDB)
    val messagesIn = Color(0xFFEEF0F2)

    // ─── Facebook ──────────────────────────────────────────────────────────
    val facebook = Color(0xFF1877F2)
    val fbLine = Color(0xFFE4E6EB)
    val fbTag = Color(0xFFEEF0F2)
    val fbPhoto = Color(0xFF45BD62)
    val fbFeeling = Color(0xFFF5533D)

    // ─── labels ────────────────────────────────────────────────────────────
    val peach = Color(0xFFFFE2B0)
    val peachInk = Color(0xFF5A3B00)
    val ochre = Color(0xFF8A5A00)
    /**
     * Uses the same 0x29 alpha as hairTrack, about 16 percent.
     */
    val heroLine = Color(0x290B3A1D)
}
