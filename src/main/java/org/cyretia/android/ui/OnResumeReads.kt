/*
 * Gathers the state needed on each resume: it runs a health check and hands that snapshot to the
 * activity's force-stop test. It also reads the stored consent state and returns consent, snapshot
 * and flag as a Triple in that order.
 */
package org.cyretia.android.ui

import android.content.Context
import org.cyretia.android.health.HealthChecker
import org.cyretia.android.health.HealthSnapshot
import org.cyretia.android.onboarding.ConsentState
import org.cyretia.android.onboarding.ConsentStore

/**
 * The state read on every resume: the health snapshot, whether the force-stop advice still
 * applies, and the current consent state.
 */
suspend fun readOnResumeState(
    app: Context,
    activity: MainActivity,
): Triple<ConsentState, HealthSnapshot, Boolean> {
    val snapshot = HealthChecker(app).check()
    // It reuses the same snapshot, so the force-stop flag agrees with the health data returned.
    val stopped = activity.forceStopStillExplains(app, snapshot)
    return Triple(
        ConsentStore.of(app).snapshot().state,
        snapshot,
        stopped,
    )
}
