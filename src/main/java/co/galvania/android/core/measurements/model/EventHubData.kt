package co.galvania.android.core.measurements.model

import com.google.gson.annotations.SerializedName

/** One event hub message; its body is a serialized MeasurementsEvent. */
data class EventHubData(@SerializedName("Body") val body: String)
