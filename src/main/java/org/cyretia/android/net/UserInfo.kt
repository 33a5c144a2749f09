package org.cyretia.android.net

import kotlinx.serialization.Serializable

/**
 * The logged-in user's public identity. Only [id] is required; [email] and
 * [name] default to absent.
 */
@Serializable
data class UserInfo(
    val id: Long,
    val email: String? = null,
    val name: String? = null,
)
