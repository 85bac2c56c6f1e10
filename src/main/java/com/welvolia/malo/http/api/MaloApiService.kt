/*
 * Declares the API calls as suspend functions, with paths relative to the "v1/" root that
 * MaloApiClient builds. Each call returns a Retrofit Response, so an HTTP error arrives as a
 * non-successful status rather than a thrown exception. Calls typed Response<Void> carry only
 * status and headers.
 */
package com.welvolia.malo.http.api

import com.welvolia.malo.http.model.DeviceModel
import com.welvolia.malo.http.model.MoodModel
import com.welvolia.malo.http.model.UserModel
import com.welvolia.malo.http.model.qa.PullPreviewModel
import com.welvolia.malo.http.requests.GoogleSignInAccountRequest
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST

interface MaloApiService {
    @POST("auth/google/validate")
    suspend fun authGoogleValidate(@Body googleSignInAccountRequest: GoogleSignInAccountRequest): Response<Void>

    @GET("auth/tokens/consume")
    suspend fun authTokensConsume(): Response<Void>

    @POST("auth/devices")
    suspend fun createDevice(@Body device: DeviceModel): Response<Void>

    @GET("widgets/mood")
    suspend fun widgetMood(): Response<MoodModel>

    @PATCH("profile/update_notifications")
    suspend fun updateNotifications(@Body user: UserModel): Response<Void>

    @GET("qa/pull_previews")
    suspend fun qaPullPreviews(): Response<List<PullPreviewModel>>
}
