/*
 * Opens the time-tracking overview screen by starting a React Native host activity when the router
 * resolves the overview path. The route path used by menus differs from the component name passed
 * to React Native, so each constant must stay in step with its counterpart.
 */
package co.galvania.android.timetracking

import co.galvania.android.reactnativebridge.navigation.SpencerRNNavigation
import co.galvania.android.reactnativebridge.navigation.SpencerReactNativeActivity

import com.obravia.android.spencer.core.navigation.route.Route
import com.obravia.android.spencer.core.navigation.route.RouteOptions

object TimeTrackingDestination {
    private const val SCREEN_RN_ROUTE_OVERVIEW = "module_timetracking_overview"
    const val SCREEN_ROUTE_OVERVIEW = "module_timetracking/overview"

    @Route(url = SCREEN_ROUTE_OVERVIEW)
    fun openTimeTrackingOverview(options: RouteOptions): Boolean {
        val coreActivity = options.coreActivity
        // Returns false without navigating when the options carry no activity, and true only after
        // startActivity has been called.
        return if (coreActivity != null) {
            coreActivity.startActivity(
                SpencerReactNativeActivity.IntentFactory.create(
                    activity = coreActivity,
                    componentName = SCREEN_RN_ROUTE_OVERVIEW,
                    moduleName = TimeTrackingModule.RN_MODULE_NAME,
                    initialProperties = SpencerRNNavigation.getInitialProperties(
                        TimeTrackingModule.RN_MODULE_NAME,
                        coreActivity,
                        R.string::class.java.fields
                    )
                )
            )
            true
        } else {
            false
        }
    }
}
