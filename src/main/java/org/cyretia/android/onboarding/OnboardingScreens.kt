/*
 * picks which onboarding step to show from the step value the caller passes in, with no state of
 * its own. The back action is resolved once and shared by every step after welcome, and only the
 * turn-on step gets the service and settings flags.
 */
package org.cyretia.android.onboarding

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.cyretia.android.R

const val DRAFT_PREFIX = "[DRAFT-OM]"

/**
 * onboarding screens — a sequence, not one wall.
 */

/** height threshold for the compact layout. */
private val COMPACT_HEIGHT = 480.dp

/**
 * welcome rows: (title, subtitle) string pairs, in display order.
 */
private val WELCOME_HEADS =
  listOf(
    R.string.onb_how_2_title to R.string.onb_how_2_sub,
    R.string.onb_how_3_title to R.string.onb_how_3_sub,
    R.string.onb_how_1_title to R.string.onb_how_1_sub,
  )

/** bleed past the page padding. */
private val CARD_BLEED = 12.dp

/** privacy step copy, in display order. */
private val PRIVACY_COPY =
  listOf(
    R.string.onb_privacy_title,
    R.string.onb_privacy_intro,
    R.string.onb_privacy_box_title,
    R.string.onb_privacy_box_body,
    R.string.onb_privacy_gone_title,
    R.string.onb_privacy_gone_body,
    R.string.onb_privacy_anon_title,
    R.string.onb_privacy_anon_body,
    R.string.onb_privacy_warning,
  )

@Composable
fun OnboardingScreen(
  step: OnboardingStep,
  actions: OnboardingActions,
  modifier: Modifier = Modifier,
  // when false, the steps get no back action.
  canGoBack: Boolean = false,
  firstRun: Boolean = true,
  serviceOn: Boolean = false,
  openedSettings: Boolean = false,
  sideloaded: Boolean = false,
) {
  // null here means the step draws no back action; welcome never receives one, even when canGoBack
  // is true.
  val back = if (canGoBack) actions.back else null
  // the when has an enum subject, so adding a new OnboardingStep means adding a branch here.
  when (step) {
    OnboardingStep.WELCOME -> WelcomeStep(actions, modifier)
    OnboardingStep.PRIVACY -> PrivacyStep(back, actions, modifier)
    // this is the only step that reads serviceOn, openedSettings and sideloaded; the same modifier
    // goes to whichever step is shown.
    OnboardingStep.TURN_ON ->
      TurnOnStep(back, actions, serviceOn, openedSettings, sideloaded, modifier)
    OnboardingStep.READY -> ReadyStep(back, actions, modifier)
  }
}
