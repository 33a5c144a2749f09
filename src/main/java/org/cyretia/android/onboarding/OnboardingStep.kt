package org.cyretia.android.onboarding

/** The pages of the onboarding flow, in order. */
enum class OnboardingStep { WELCOME, PRIVACY, TURN_ON, READY }
