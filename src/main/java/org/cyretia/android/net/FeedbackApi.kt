/*
 * Retrofit service that posts a FeedbackBody as the request body.
 */
package org.cyretia.android.net

import okhttp3.ResponseBody
import org.cyretia.android.feedback.FeedbackBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

/** POST v1/feedback. */
interface FeedbackApi {
    /**
     * Returns the raw Response, so HTTP error statuses do not throw.
     */
    @POST("v1/feedback")
    suspend fun send(@Body body: FeedbackBody): Response<ResponseBody>
}
