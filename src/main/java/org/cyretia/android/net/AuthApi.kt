/*
 * Retrofit calls for sign-in: a Google sign-in request is exchanged for a session token, which is
 * then sent as the Authorization header to fetch or delete the account.
 */
package org.cyretia.android.net

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST

interface AuthApi {
    @POST("v1/auth/google")
    suspend fun googleSignIn(@Body req: GoogleSignInRequest): Response<AuthTokenResponse>

    @GET("v1/me")
    suspend fun me(@Header(AUTHORIZATION) bearer: String): Response<UserInfo>

    /** Account self-delete. */
    @DELETE("v1/me")
    suspend fun deleteMe(@Header(AUTHORIZATION) bearer: String): Response<Unit>
}
