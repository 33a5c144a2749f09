package org.cyretia.android.health

/** What the self-check found. */
enum class HealthState {
    /** Enabled in settings and bound. Everything is fine. */
    RUNNING,
    /** Enabled in settings, yet the service is not bound. */
    ENABLED_NOT_BOUND,
    /** Not enabled in settings. */
    DISABLED,
}
