/*
 * Keeps the onboarding step stack in Compose state, so readers of stack and step see each push,
 * replace, restart or back. The origin step is fixed at construction and decides firstRun, and
 * save and restore carry both stack and origin through a string list.
 */
package org.cyretia.android.onboarding

import androidx.compose.runtime.mutableStateOf

// The step stack as one unit. The top of the stack is where the user stands.
class OnboardingFlow(
    stack: List<OnboardingStep>,
    private val origin: OnboardingStep = stack.first(),
) {
    init {
        // This is required because step reads stack.last(), and back never pops below one step.
        require(stack.isNotEmpty())
    }

    private val stackState = mutableStateOf(stack)

    val stack: List<OnboardingStep> get() = stackState.value
    val step: OnboardingStep get() = stack.last()

    // A flow that started at WELCOME is a first run.
    val firstRun: Boolean get() = origin == OnboardingStep.WELCOME

    fun push(next: OnboardingStep) {
        // mutableStateOf notifies readers on assignment, so each change builds and assigns a new
        // list.
        stackState.value = stack + next
    }

    // Swaps the top step for next.
    fun replace(next: OnboardingStep) {
        stackState.value = stack.dropLast(1) + next
    }

    // Clears the stack down to next alone.
    fun restart(next: OnboardingStep) {
        stackState.value = listOf(next)
    }

    fun back(): Boolean {
        // At a single step this returns false and leaves the stack unchanged; otherwise it pops
        // and returns true.
        if (stack.size == 1) return false
        stackState.value = stack.dropLast(1)
        return true
    }

    // The origin is saved too, marked with ORIGIN so restore can tell it from
    // the steps.
    fun save(): ArrayList<String> = ArrayList(stack.map { it.name } + "$ORIGIN${origin.name}")

    companion object {
        private const val ORIGIN = "@"
        private fun stepOf(name: String) = OnboardingStep.entries.firstOrNull { it.name == name }

        // Null when the saved list names no known step.
        fun restore(saved: List<String>): OnboardingFlow? {
            // Names matching no step, including the marked origin entry, are dropped; for example,
            // [WELCOME, TURN_ON, @WELCOME] gives the steps [WELCOME, TURN_ON].
            val steps = saved.mapNotNull(::stepOf)
            if (steps.isEmpty()) return null
            val marked = saved.find { it.startsWith(ORIGIN) }?.removePrefix(ORIGIN)?.let(::stepOf)
            // Without a readable marker, the first restored step becomes the origin.
            return OnboardingFlow(steps, marked ?: steps.first())
        }

        // Without the service on, the user goes to turn it on; otherwise a
        // first run goes on to READY and a later run has no next step.
        fun afterAgree(serviceOn: Boolean, firstRun: Boolean) =
            when { !serviceOn -> OnboardingStep.TURN_ON; firstRun -> afterTurnOn(true); else -> null }

        // A first run ends on READY; otherwise there is no next step.
        fun afterTurnOn(firstRun: Boolean) =
            if (firstRun) OnboardingStep.READY else null
    }
}
