/*
 * Two mark kinds, BAD and DONE, with no behaviour attached.
 */
package org.cyretia.android.onboarding

enum class MarkKind { BAD, DONE }
