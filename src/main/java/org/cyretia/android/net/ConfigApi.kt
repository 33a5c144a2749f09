/*
 * Retrofit call that fetches the client configuration from v1/config and returns the raw
 * response; RemoteConfig.refresh decodes the body itself.
 */
package org.cyretia.android.net

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.GET

/** GET v1/config. */
interface ConfigApi {
    /**
     * Raw Response, so HTTP error statuses do not throw and an undecodable body can be told apart.
     */
    @GET("v1/config")
    suspend fun config(): Response<ResponseBody>
}
