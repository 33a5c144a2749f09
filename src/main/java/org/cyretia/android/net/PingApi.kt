/*
 * Retrofit service that posts a PingBody to v1/ping.
 */
package org.cyretia.android.net

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

/** POST v1/ping. */
interface PingApi {
    /**
     * Raw Response, so checking the status is left to the caller.
     */
    @POST("v1/ping")
    suspend fun ping(@Body body: PingBody): Response<ResponseBody>
}
