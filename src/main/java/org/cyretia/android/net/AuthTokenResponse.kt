package org.cyretia.android.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** POST /v1/auth/google response. */
@Serializable
data class AuthTokenResponse(
    val token: String,
    @SerialName("expires_in") val expiresIn: Int,
    val user: UserInfo,
)
