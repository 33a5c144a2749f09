/*
 * Names four tones: neutral, green, ochre and red.
 */
package org.cyretia.android.ui.components

enum class Tone { NEUTRAL, GREEN, OCHRE, RED }
