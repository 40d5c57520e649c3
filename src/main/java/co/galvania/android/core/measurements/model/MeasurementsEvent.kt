/*
 * An analytics event as sent in JSON through Gson, with snake_case keys for most fields and a Joda
 * DateTime timestamp; data is an optional free-form map.
 */
package co.galvania.android.core.measurements.model

import com.google.gson.annotations.SerializedName
import org.joda.time.DateTime

data class MeasurementsEvent(
    @SerializedName("service_uuid")
    val serviceUuid: String,

    @SerializedName("publisher_id")
    val publisherId: String,

    @SerializedName("publisher_version")
    val publisherVersion: String,

    val customer: String,

    val entity: String,

    @SerializedName("event_name")
    val eventName: String,

    val language: String,

    val data: Map<String, Any>?,

    @SerializedName("event_date_time")
    val eventDateTime: DateTime
)
