/*
 * Enumerates seven button style variants, each a constant for choosing a button's look.
 */
package org.cyretia.android.ui.components

enum class ButtonKind { FILLED, TONAL, OUTLINE, TEXT, ON_BRAND, GOOGLE, RAISED }
