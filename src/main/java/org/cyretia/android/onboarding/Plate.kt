/*
 * Maps each plate to string resource ids: a main line every plate has and an optional second line.
 * Callers read big and small from here instead of choosing resources themselves. Anything that
 * shows small must handle null.
 */
package org.cyretia.android.onboarding

import org.cyretia.android.R

// Plates, words set on cards. [big] is the main line; [small] is the
// line under it, or null when there is none.
enum class Plate(val big: Int, val small: Int?) {
    OOPS(R.string.film_oops, R.string.film_oops_small),
    REWIND(R.string.film_rewind, R.string.film_rewind_small),
    ICON(R.string.film_icon, R.string.film_icon_small),
    TAP_FIX(R.string.film_tap_fix, R.string.film_tap_fix_small),
    /**
     * BEFORE and NO_MORE are the only plates without a second line, so their small is null.
     */
    BEFORE(R.string.film_before, null),
    EVERY(R.string.film_every, R.string.film_every_small),
    NAME(R.string.film_name, R.string.film_name_small),
    NUMBER(R.string.film_number, R.string.film_number_small),
    FIX_EACH(R.string.film_fix_each, R.string.film_fix_each_small),
    MY_WORDS(R.string.film_my_words, R.string.film_my_words_small),
    DRAG(R.string.film_drag, R.string.film_drag_small),
    HOLD(R.string.film_hold, R.string.film_hold_small),
    OFF(R.string.film_off, R.string.film_off_small),
    NO_MORE(R.string.film_no_more, null),
}
