/*
 * Retrofit declarations for the push backend. Paged reads come in two forms: a templated first
 * request and an absolute-url variant that takes a url as given. Endpoint calls identify the
 * device by a Base64 ARN placed in the path.
 */
package com.obravia.android.spencer.core.push.api

import com.obravia.android.spencer.core.push.api.request.PushRegisterBody
import com.obravia.android.spencer.core.push.api.request.PushSubscribeBody
import com.obravia.android.spencer.core.push.api.response.PushApiSubscriptionResponse
import com.obravia.android.spencer.core.push.api.response.PushApiTopicsResponse
import io.reactivex.Observable
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Url

/** Backend push API: topics, subscriptions and device endpoints. */
interface IPushApiService {
    /**
     * A relative path, resolved against the Retrofit base url.
     */
    @GET("api/push/applications/{appId}/topics")
    fun fetchTopics(@Path("appId") applicationId: String): Observable<PushApiTopicsResponse>

    @GET
    fun fetchTopicsAbsoluteUrl(@Url url: String): Observable<PushApiTopicsResponse>

    @GET("api/push/applications/{appId}/users/{uuid}/subscriptions")
    fun fetchSubscriptions(@Path("uuid") spencerUuid: String?, @Path("appId") applicationId: String): Observable<PushApiSubscriptionResponse>

    @GET
    fun fetchSubscriptionsAbsoluteUrl(@Url url: String): Observable<PushApiSubscriptionResponse>

    @GET("api/push/applications/{appId}/endpoints/{arn}")
    fun getEndpoint(@Path("appId") applicationId: String, @Path("arn") base64Arn: String): Observable<PushRegisterBody>

    /**
     * PUT updates an endpoint already known by its ARN, while the POST below creates one under the
     * collection with no ARN in the path.
     */
    @PUT("api/push/applications/{appId}/endpoints/{arn}")
    fun updateEndpoint(@Path("appId") applicationId: String, @Path("arn") base64Arn: String, @Body body: PushRegisterBody): Observable<PushRegisterBody>

    @POST("api/push/applications/{appId}/endpoints")
    fun createEndpoint(@Path("appId") applicationId: String, @Body body: PushRegisterBody): Observable<PushRegisterBody>

    /**
     * Returns Response<Void>: there is no body to parse, and the status code carries the outcome.
     */
    @PUT("api/push/applications/{appId}/endpoints/{arn}/subscriptions/{category}")
    fun putSubscribe(
        @Path("appId") applicationId: String,
        @Path("arn") base64Arn: String,
        @Path("category") categoryName: String,
        @Body body: PushSubscribeBody
    ): Observable<Response<Void>>
}
