/*
 * The Retrofit contract for reading a user's trigger invocations, together with the response that
 * wraps them.
 */
package co.galvania.android.extensionframework.api

import co.galvania.android.extensionframework.cards.triggerinvocation.TriggerInvocationStreamsModel

import io.reactivex.Observable

import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path

interface ExtensionFrameworkApi {
    /**
     * The user's uuid fills the path, and the Api-Name header carries a name for the call.
     */
    @GET("api/extension-framework/users/{uuid}/trigger-invocations")
    fun getTriggerInvocations(@Path("uuid") uuid: String, @Header("Api-Name") apiName: String): Observable<TriggerInvocationsResponse>
}

data class TriggerInvocationsResponse(val items: List<TriggerInvocationStreamsModel>)
