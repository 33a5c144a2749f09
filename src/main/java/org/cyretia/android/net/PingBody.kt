package org.cyretia.android.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Ping request body.
 * Field order here is the field order in the serialized JSON.
 */
@Serializable
data class PingBody(
    @SerialName("app_version") val appVersion: String,
    val sdk: Int,
    @SerialName("service_enabled") val serviceEnabled: Boolean,
    val checks: Int,
    @SerialName("fixes_accepted") val fixesAccepted: Int,
    @SerialName("err_timeout") val errTimeout: Int,
    @SerialName("err_http") val errHttp: Int,
    @SerialName("err_other") val errOther: Int,
)
