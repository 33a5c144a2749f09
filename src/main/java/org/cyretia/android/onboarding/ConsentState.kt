package org.cyretia.android.onboarding

/** Where the user stands with the current terms. */
enum class ConsentState {
    /** Never consented. */
    PENDING,

    /** The current version is on file. */
    OK,

    /** Something was on file, but not this version. */
    OUTDATED,
}
