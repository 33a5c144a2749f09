package org.cyretia.android.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Request body for Google sign-in. `audience` is optional and only encoded when set. */
@Serializable
data class GoogleSignInRequest(@SerialName("id_token") val idToken: String, val audience: String? = null)
