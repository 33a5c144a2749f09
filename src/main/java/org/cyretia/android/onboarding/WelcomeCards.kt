/*
 * Holds the text, suggestion lists and timings for the onboarding welcome cards. A sample sentence
 * appears with two misspellings, after one fix and after both, beside the suggestions for each
 * misspelled word, and loop lengths and offsets mark a second sentence's misspelled and corrected
 * word.
 */
package org.cyretia.android.onboarding

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

// Drawer at 68% scale.
private const val DRAWER_SCALE = .68f
private const val DRAWER_W = 464.70587f

// Sample sentence with two misspellings ("wajin", "barachun").
const val POST = "Afaan Oromoo Lensa wajin barachun gammachuu dha."

// The sample sentence after the first fix, and after both fixes.
const val POST_A = "Afaan Oromoo Lensa wajjin barachun gammachuu dha."
const val POST_B = "Afaan Oromoo Lensa wajjin barachuun gammachuu dha."
// Suggestions offered for "wajin" and "barachun".
private val WAJIN_FIXES = listOf("wajjin", "waan", "waliin", "wajjiin", "walin")
private val BARACHUN_FIXES = listOf("barachuun", "barachuu", "barachuuf", "baraarun", "baqachuun")
private val OutBubble = Color(0xFFDBE8FF)
const val TAP_LOOP_MS = 12500
const val READY_H = 204f   // final rendered view height
const val READY_STILL = 2.4f
const val READY_LOOP_MS = 6400
// Review loop length in seconds and milliseconds.
const val REVIEW_LOOP_S = 17.2f
/**
 * Multiplying 17.2 by 1000 and truncating with toInt gives 17200.
 */
const val REVIEW_LOOP_MS = (REVIEW_LOOP_S * 1000).toInt()
const val TG_FIXED = "Sanbata, yeroo laaqanaa nan dhufa."
const val TG_TEXT = "Sanbata, yeoo laaqanaa nan dhufa."
private const val TG_WRONG_START = 9   // start of misspelled "yeoo" in TG_TEXT
/**
 * Offsets 9 to 13 cover the four letters of "yeoo" in TG_TEXT.
 */
private const val TG_WRONG_END = 13
/**
 * The end is one past TG_WRONG_END because "yeroo" adds an r.
 */
private const val TG_RIGHT_END = 14    // end of corrected "yeroo" in TG_FIXED
private val BOX_TEXT = 13.sp
