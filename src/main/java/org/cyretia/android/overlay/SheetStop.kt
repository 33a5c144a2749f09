/*
 * Named resting positions for the sheet, declared from closed to expanded.
 */
package org.cyretia.android.overlay

enum class SheetStop { CLOSED, PEEK, EXPANDED }
