/*
 * Posts a batch of event hub messages in one request, with the token in the Authorization header.
 */
package co.galvania.android.core.measurements.api

import co.galvania.android.core.measurements.model.EventHubData

import io.reactivex.Observable

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

/** The event hub's REST API, relative to https://<namespace>/<eventHubName>/. */
interface EventHubNetworkInterface {
    /**
     * The response body is typed Void, so callers can only check the status.
     */
    @POST("messages")
    fun postEventHubMessages(@Body events: List<EventHubData>, @Header("Authorization") token: String): Observable<Response<Void>>
}
