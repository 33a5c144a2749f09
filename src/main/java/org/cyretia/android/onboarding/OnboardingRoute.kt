package org.cyretia.android.onboarding

/**
 * Where a launch should go.
 *
 * - [WELCOME] — consent PENDING: open [OnboardingActivity] at its welcome step.
 * - [DISCLOSURE] — consent OUTDATED (and not deferred at the current version): open
 *   [OnboardingActivity] at its PRIVACY step (re-warn).
 * - [ACCESSIBILITY_SETUP] — consent OK but the assistant service is disabled (incl. toggle OFF)
 *   and setup was not deferred: open [OnboardingActivity] at its TURN ON step.
 * - [MAIN] — straight to the assistant.
 */
enum class OnboardingRoute { WELCOME, DISCLOSURE, ACCESSIBILITY_SETUP, MAIN }
