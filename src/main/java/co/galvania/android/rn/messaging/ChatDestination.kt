/*
 * Handles the chat detail route by starting a React Native activity for the chat module. The route
 * manager finds openChatDetail through its @Route annotation. The handler merges the module's
 * initial properties with the uri's query parameters and hands the result to the screen as its
 * initial properties.
 */
package co.galvania.android.rn.messaging

import co.galvania.android.reactnativebridge.navigation.SpencerRNNavigation
import co.galvania.android.reactnativebridge.navigation.SpencerReactNativeActivity

import com.obravia.android.spencer.core.navigation.route.Route
import com.obravia.android.spencer.core.navigation.route.RouteOptions

/** Opens the chat React Native screen; the route's query parameters (serviceUuid, channel) go along as properties. */
class ChatDestination {

    @Route(DESTINATION_DETAIL_URL)
    fun openChatDetail(options: RouteOptions): Boolean {
        // With no activity there is nothing to start from, so the route reports itself as not
        // handled.
        val activity = options.coreActivity ?: return false
        // A mutable copy, so query parameters can be added to it; a query key equal to an
        // initial-property key overwrites that property.
        val properties = HashMap(SpencerRNNavigation.getInitialProperties(MODULE_NAME, activity))
        // Parameters whose value is null are skipped rather than stored as null.
        options.queryParameters.forEach { (key, value) -> if (value != null) properties[key] = value }
        activity.startActivity(
            SpencerReactNativeActivity.IntentFactory.create(
                activity = activity,
                componentName = COMPONENT_DETAIL,
                moduleName = MODULE_NAME,
                initialProperties = properties
            )
        )
        return true
    }

    companion object {
        const val MODULE_NAME = "module_chat"
        const val DESTINATION_DETAIL_URL = "module_chat/detail"
        private const val COMPONENT_DETAIL = "module_chat_detail"
    }
}
