/*
 * Immutable result of one health check, handed from the checker to the notifier and the store.
 */
package org.cyretia.android.health

/** The checker's verdict, the last heartbeat seen, and an optional reason. */
data class HealthSnapshot(
    val state: HealthState,
    val lastHeartbeatMs: Long,
    val reason: String? = null,
) {
    val isHealthy: Boolean get() = state == HealthState.RUNNING
}
