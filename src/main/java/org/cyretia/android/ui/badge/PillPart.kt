/*
 * Names three pill parts: the issue count, the fix and ignore.
 */
package org.cyretia.android.ui.badge

enum class PillPart { COUNT, FIX, IGNORE }
