package org.cyretia.android.tile

/** The three states the quick settings tile shows. */
enum class TileMode { CHECKING, PAUSED, OFF }
