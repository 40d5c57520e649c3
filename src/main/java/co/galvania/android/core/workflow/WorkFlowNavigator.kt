package co.galvania.android.core.workflow

import co.galvania.android.core.app.CoreActivity

import com.obravia.android.spencer.core.navigation.RouteManager
import com.obravia.android.spencer.core.navigation.route.RouteOptions

/** Moves a flow on to the step after the current one. */
class WorkFlowNavigator(private val routeManager: RouteManager) {

    /** Routes to the step after [routeOptions]' uri in [group] (the first step when it is not in the flow); false at the end. */
    fun navigateToNextFlow(activity: CoreActivity, group: WorkFlowGroup, routeOptions: RouteOptions): Boolean {
        val next = group.steps.getOrNull(group.steps.indexOf(routeOptions.uri) + 1) ?: return false
        return routeManager.navigate(activity, next)
    }
}
