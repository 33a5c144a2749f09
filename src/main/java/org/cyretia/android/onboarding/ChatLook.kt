package org.cyretia.android.onboarding

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path

/** The look of one messenger's chat screen in the film. */
internal class ChatLook(
    val wall: Color,
    val avatar: String,
    val avatarBg: Color,
    val avatarFg: Color,
    val name: String,
    val app: String,
    val chip: Color,
    val glyph: Path,
    val out: Color,
    val send: Color,
    val inBg: Color = Color.White,
)
