/*
 * Turns screen-tracking calls into "screen" events sent through the EventHubManager. Each public
 * method names its screen and passes its own fields to track, which adds the module name, entry
 * point and access time.
 */
package co.galvania.android.core.analytic

import android.content.Context

import co.galvania.android.core.measurements.EventHubManager

/** Tracks module screens; each tracked screen goes out as a "screen" event through the EventHubManager. */
class SpencerModuleAnalytics(private val context: Context, private val eventHubManager: EventHubManager) {

    /**
     * Only the constant names reach the event, lowercased by track, so PUSH is sent as "push".
     */
    enum class ScreenOverviewEntryPoint { OVERVIEW, PUSH, SEARCH }
    enum class ScreenDetailEntryPoint { OVERVIEW, PUSH, SEARCH }
    enum class ScreenActionEntryPoint { OVERVIEW, PUSH, SEARCH }

    fun trackScreenOverview(moduleAnalyticsName: String, entryPoint: ScreenOverviewEntryPoint, cardType: String, accessTime: String) {
        track("overview", moduleAnalyticsName, entryPoint, accessTime, "card_type" to cardType)
    }

    fun trackScreenDetail(moduleAnalyticsName: String, entryPoint: ScreenDetailEntryPoint, itemId: String, itemName: String, cardType: String, accessTime: String) {
        track("detail", moduleAnalyticsName, entryPoint, accessTime, "item_id" to itemId, "item_name" to itemName, "card_type" to cardType)
    }

    fun trackScreenAction(moduleAnalyticsName: String, entryPoint: ScreenActionEntryPoint, actionName: String, cardType: String, accessTime: String) {
        track("action", moduleAnalyticsName, entryPoint, accessTime, "action_name" to actionName, "card_type" to cardType)
    }

    private fun track(screen: String, module: String, entryPoint: Enum<*>, accessTime: String, vararg extra: Pair<String, Any>) {
        // trackScreenOverview("myday", PUSH, "list", t) sends {module=myday, entry_point=push,
        // access_time=t, card_type=list}; extras are added last, so an extra with a base key would
        // replace it.
        val data = mapOf("module" to module, "entry_point" to entryPoint.name.lowercase(), "access_time" to accessTime) + extra
        eventHubManager.sendEvent(context, "screen", screen, data)
    }
}
