/*
 * Names the three behaviours FilmState picks between in the when branches of tap, next, previous,
 * again, follow and start.
 */
package org.cyretia.android.onboarding

/** Which kind of film the reader is watching. [MOTION] plays the whole film,
 * pausing and resuming on tap. [GUIDED] plays the film part by part, stopping
 * at the end of each part. [STILLS] steps through the still frames. */
enum class FilmMode {
    MOTION,
    STILLS,
    GUIDED,
}
