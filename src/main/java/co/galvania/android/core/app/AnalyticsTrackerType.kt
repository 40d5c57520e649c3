package co.galvania.android.core.app

/** The kind of screen a CoreActivity reports to analytics when it starts. */
sealed class AnalyticsTrackerType

class OverviewTracker(val cardType: String) : AnalyticsTrackerType()

class DetailTracker(val itemId: String, val itemName: String, val cardType: String) : AnalyticsTrackerType()

class ActionTracker(val actionName: String, val cardType: String) : AnalyticsTrackerType()

/** Where a screen was opened from; the constant's name is the upper-cased value. */
enum class GenericAnalyticsEntryPoint(val value: String) {
    OVERVIEW("overview"),
    PUSH("push"),
    SEARCH("search")
}
