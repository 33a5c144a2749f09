package org.cyretia.android.ui.badge

/** Vertical and horizontal direction of the badge arrow. */
data class ArrowSide(val up: Boolean, val right: Boolean)
