/*
 * Retrofit call that posts a CheckRequest to v1/check and returns the raw response.
 */
package org.cyretia.android.net

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface CheckApi {
    @POST("v1/check")
    suspend fun check(@Body req: CheckRequest): Response<CheckResponse>
}
