/*
 * Retrofit endpoints called through MaloSessionClient: a GET of any URL that returns the raw body,
 * and a POST to subscriptions/in_apps whose Void body leaves only the status.
 */
package com.welvolia.malo.http.session

import com.welvolia.malo.http.requests.SubscriptionRequest

import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Url

interface MaloSessionService {

    @GET
    suspend fun downloadFile(@Url url: String): Response<ResponseBody>

    @POST("subscriptions/in_apps")
    suspend fun createSubscription(@Body subscriptionRequest: SubscriptionRequest): Response<Void>
}
