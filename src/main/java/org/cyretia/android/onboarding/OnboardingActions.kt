package org.cyretia.android.onboarding

import org.cyretia.android.ui.settings.AppLanguage

// Host actions. No-op defaults let callers pass none of them.
internal class OnboardingActions(
    val back: () -> Unit = {},
    val language: (AppLanguage) -> Unit = {},
    val next: (OnboardingStep) -> Unit = {},
    val agree: () -> Unit = {},
    val declineNotice: () -> Unit = {},
    val openAccessibility: () -> Unit = {},
    val laterTurnOn: () -> Unit = {},
    val openAppInfo: () -> Unit = {},
    val startTyping: () -> Unit = {},
    val watchDemo: () -> Unit = {},
)
