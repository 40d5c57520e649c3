package co.galvania.android.core.measurements.model

import com.google.gson.annotations.SerializedName

/** Access to the event hub: a token for https://[namespace]/[eventHubName]/, expiring at [expiresAt] (s) after [expiresIn] (s). */
data class MeasurementsTokenModel(
    val token: String,
    val namespace: String,
    @SerializedName("event_hub_name") val eventHubName: String,
    @SerializedName("expires_at") val expiresAt: Long,
    @SerializedName("expires_in") val expiresIn: Long
)
