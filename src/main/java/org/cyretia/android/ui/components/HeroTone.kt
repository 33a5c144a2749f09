/*
 * Names four hero tones: on, paused, off and limit.
 */
package org.cyretia.android.ui.components

enum class HeroTone { ON, PAUSED, OFF, LIMIT }
