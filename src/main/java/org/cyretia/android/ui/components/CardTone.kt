/*
 * Names five card tones: plain, green, warn, error and gold.
 */
package org.cyretia.android.ui.components

enum class CardTone { PLAIN, GREEN, WARN, ERROR, GOLD }
