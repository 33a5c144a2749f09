/*
 * Serializable client configuration with snake_case JSON keys. Every field is optional; an absent
 * checking_enabled means checking stays on, so an empty body pauses nothing.
 */
package org.cyretia.android.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** GET v1/config response; RemoteConfig.apply checks each field before storing it. */
@Serializable
data class ClientConfigBody(
    @SerialName("min_version") val minVersion: String? = null,
    @SerialName("latest_version") val latestVersion: String? = null,
    @SerialName("update_url") val updateUrl: String? = null,
    val message: ClientMessage? = null,
    @SerialName("apk_url") val apkUrl: String? = null,
    @SerialName("apk_sha256") val apkSha256: String? = null,
    @SerialName("apk_size") val apkSize: Long? = null,
    @SerialName("checking_enabled") val checkingEnabled: Boolean = true,
)
