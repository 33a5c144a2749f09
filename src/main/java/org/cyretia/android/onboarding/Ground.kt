/*
 * Four ground values: green, white, red and black; no behaviour attached.
 */
package org.cyretia.android.onboarding

enum class Ground { GREEN, WHITE, RED, BLACK }
