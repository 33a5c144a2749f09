/*
 * Bundles the three actions the update sheet and the required-update screen offer, so both take
 * one value; being a data class, it compares equal while the same actions are passed, which lets
 * it key remembered lambdas.
 */
package org.cyretia.android.ui

/** The update actions: start (or retry) the update, cancel a download, allow installs. */
data class UpdateActions(
    val onUpdate: () -> Unit,
    val onCancel: () -> Unit,
    val onAllow: () -> Unit,
)
