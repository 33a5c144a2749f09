package org.cyretia.android.overlay

/**
 * The pill geometry the anchor decisions account for, as plain sizes in the same
 * pixel unit every [Box] uses. Defaults are the intrinsic 28 px pill.
 *
 * @property size   the intrinsic edge; [width]/[height] default to it.
 * @property gap    clear space kept between the pill and the field.
 * @property edge   extra inset kept from the usable area's edge, so the pill never
 *                  parks flush against it.
 * @property width  rendered width, overriding the square default.
 * @property height rendered height, overriding the square default.
 */
data class AnchorMetrics(
    val size: Int = 28,
    val gap: Int = 8,
    val edge: Int = 8,
    val width: Int = size,
    val height: Int = size,
)
