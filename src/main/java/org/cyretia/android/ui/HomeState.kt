/*
 * Names the states the home screen can take; the values carry no data.
 */
package org.cyretia.android.ui

/** The states the home screen is drawn from. */
enum class HomeState {
    AGREE_FIRST,
    AGREE_AGAIN,
    UPDATE,
    OFF_STOPPED,
    OFF_DISABLED,
    SERVER_PAUSED,
    LIMIT,
    PAUSED,
    ON,
}
