package co.galvania.android.core.measurements

import android.content.Context

/** The app's one sink of measurement events. */
interface EventHubManager {
    fun sendEvent(context: Context, entity: String, eventName: String, data: Map<String, Any>?)
}
