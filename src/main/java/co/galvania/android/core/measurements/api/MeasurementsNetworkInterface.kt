/*
 * Fetches the token and event hub location that the event hub calls use.
 */
package co.galvania.android.core.measurements.api

import co.galvania.android.core.measurements.model.MeasurementsTokenModel

import io.reactivex.Single

import retrofit2.http.GET

interface MeasurementsNetworkInterface {
    @GET("api/measurements/token")
    fun getMeasurementsToken(): Single<MeasurementsTokenModel>
}
