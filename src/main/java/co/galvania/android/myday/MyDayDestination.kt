/*
 * Maps three My Day route URLs onto React Native screens. Each handler needs a core activity in
 * the route options; it builds initial properties from SpencerRNNavigation for this module, adds a
 * page or task id, and starts SpencerReactNativeActivity with them. Handlers return true only when
 * an activity was started, and false when there is no core activity or, for the detail route, no
 * task id.
 */
package co.galvania.android.myday

import co.galvania.android.reactnativebridge.navigation.SpencerRNNavigation
import co.galvania.android.reactnativebridge.navigation.SpencerReactNativeActivity

import com.obravia.android.spencer.core.navigation.route.Route
import com.obravia.android.spencer.core.navigation.route.RouteOptions

class MyDayDestination {
    /**
     * The urgent route opens the ordinary overview component and only forces the page key to the
     * urgent page.
     */
    @Route(MyDayConstantsProvider.DESTINATION_URGENT_OVERVIEW_URL)
    fun openMyDayUrgentOverview(options: RouteOptions): Boolean {
        options.coreActivity?.let {
            val initialProperties = SpencerRNNavigation.getInitialProperties(
                moduleName = MyDayConstantsProvider.MODULE_NAME,
                context = it,
                stringFields = R.string::class.java.fields,
                false
            ).toMutableMap()
            // Set after the shared properties are copied, so the urgent page value wins over any
            // page key they contain.
            initialProperties[MyDayConstantsProvider.KEY_OVERVIEW_PAGE] = MyDayConstantsProvider.OVERVIEW_PAGE_URGENT

            it.startActivity(
                SpencerReactNativeActivity.IntentFactory.create(
                    activity = it,
                    componentName = MyDayConstantsProvider.DESTINATION_OVERVIEW_REACT_NATIVE,
                    moduleName = MyDayConstantsProvider.MODULE_NAME,
                    initialProperties = initialProperties
                )
            )
            return true
        }
        // Reached only when options has no core activity, so nothing is started.
        return false
    }

    @Route(MyDayConstantsProvider.DESTINATION_OVERVIEW_URL)
    fun openMyDayOverview(options: RouteOptions): Boolean {
        options.coreActivity?.let {
            val initialProps = SpencerRNNavigation.getInitialProperties(
                moduleName = MyDayConstantsProvider.MODULE_NAME,
                context = it,
                stringFields = R.string::class.java.fields,
                false
            ).toMutableMap()

            // Check if the page key was passed by URL
            if (options.queryParameters.keys.contains(MyDayConstantsProvider.KEY_OVERVIEW_PAGE)) {
                // A page from the URL is used as given; without one the overview falls back to the
                // today page.
                initialProps[MyDayConstantsProvider.KEY_OVERVIEW_PAGE] =
                    options.queryParameters[MyDayConstantsProvider.KEY_OVERVIEW_PAGE].toString()
            } else {
                // Default page value
                initialProps[MyDayConstantsProvider.KEY_OVERVIEW_PAGE] = MyDayConstantsProvider.OVERVIEW_PAGE_TODAY
            }

            // Attempt to launch activity
            it.startActivity(
                SpencerReactNativeActivity.IntentFactory.create(
                    activity = it,
                    componentName = MyDayConstantsProvider.DESTINATION_OVERVIEW_REACT_NATIVE,
                    moduleName = MyDayConstantsProvider.MODULE_NAME,
                    initialProperties = initialProps
                )
            )

            return true
        }
        return false
    }

    @Route(MyDayConstantsProvider.DESTINATION_DETAIL_URL)
    fun openMyDayDetail(options: RouteOptions): Boolean {
        options.coreActivity?.let {
            // The id arrives under KEY_TASK_ID and is passed on as KEY_TASK_ID_RN after conversion
            // to Int, so "42" becomes 42; a non-numeric id makes toInt throw.
            val stringId = options.queryParameters[MyDayConstantsProvider.KEY_TASK_ID] as String?
            stringId?.let { id ->
                // Create the properties in the format required
                val initialProps = hashMapOf<String, Any>(
                    MyDayConstantsProvider.KEY_TASK_ID_RN to id.toInt()
                )
                // The shared properties are added after the task id, so if they held the same key
                // they would replace it.
                initialProps.putAll(
                    SpencerRNNavigation.getInitialProperties(
                        moduleName = MyDayConstantsProvider.MODULE_NAME,
                        context = it,
                        stringFields = R.string::class.java.fields,
                        false
                    )
                )

                // Attempt to launch activity
                it.startActivity(
                    SpencerReactNativeActivity.IntentFactory.create(
                        activity = it,
                        componentName = MyDayConstantsProvider.DESTINATION_DETAIL_REACT_NATIVE,
                        moduleName = MyDayConstantsProvider.MODULE_NAME,
                        initialProperties = initialProps
                    )
                )
                return true
            }
            // A core activity exists but no task id was given, so the detail screen is not opened.
            return false
        }
        return false
    }
}
