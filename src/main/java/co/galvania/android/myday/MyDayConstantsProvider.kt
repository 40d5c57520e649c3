/*
 * Holds the shared string and number constants for the My Day module: its name and push category,
 * route URLs and React Native component names, navigation parameter keys and values, search
 * identifiers, and task priority, type and status values. Route names are built from MODULE_NAME,
 * so changing it moves every destination.
 */
package co.galvania.android.myday

/**
 * Class containing all module related constants
 */
object MyDayConstantsProvider {
    const val MODULE_NAME = "module_delhaizemyday"

    const val PUSH_CATEGORY_NAME = "delhaizemyday-urgent-task"
    const val MODULE_IDENTIFIER = "myday"

    // Route identifiers
    const val DESTINATION_OVERVIEW_URL = MODULE_NAME + "/overview" // The overview destination
    /**
     * URL routes join with "/" and React Native components with "_", so MODULE_NAME + "_overview"
     * gives "module_delhaizemyday_overview".
     */
    const val DESTINATION_OVERVIEW_REACT_NATIVE = MODULE_NAME + "_overview" // The overview RN destination
    const val DESTINATION_DETAIL_URL = MODULE_NAME + "/detail" // The detail destination
    const val DESTINATION_DETAIL_REACT_NATIVE = MODULE_NAME + "_detail" // The detail RN destination
    /**
     * The urgent overview has a URL route but no React Native component of its own; its route
     * reuses the overview component.
     */
    const val DESTINATION_URGENT_OVERVIEW_URL = MODULE_NAME + "/urgent_overview" // The urgent overview destination

    // Parameters
    const val OVERVIEW_PAGE_ALL_TASKS = "all-tasks"
    const val OVERVIEW_PAGE_TODAY = "today"
    const val OVERVIEW_PAGE_URGENT = "urgent"

    const val KEY_OVERVIEW_PAGE = "pageKey"
    const val KEY_TASK_ID = "task_id"
    /**
     * KEY_TASK_ID is read from the route's query parameters, while KEY_TASK_ID_RN is the name the
     * detail component receives the id under.
     */
    const val KEY_TASK_ID_RN = "taskId"

    // Search
    const val ACTION_SEARCH_FOR_MODEL = "search_for_model"
    const val SEARCH_MODEL_API_NAME = "spencer_my_day.model.task.filter"

    // Task attribute values
    const val TASK_PRIORITY_CRITICAL = 1
    const val TASK_PRIORITY_MEDIUM = 2
    const val TASK_PRIORITY_NORMAL = 3

    const val TASK_TYPE_CRITICAL = "urgent"

    const val TASK_STATUS_DUE = "due"
    const val TASK_STATUS_OVERDUE = "overdue"
    const val TASK_STATUS_EXPIRED = "expired"
    const val TASK_STATUS_ONGOING = "ongoing"
    const val TASK_STATUS_COMPLETED = "completed"
    const val TASK_STATUS_CLOSED = "closed"
    const val TASK_STATUS_OPEN = "open"
}
