package co.galvania.android.core.analytics

import org.joda.time.DateTime

object AnalyticsUtils {
    /** The moment a screen is accessed, as ISO-8601 text. */
    fun createAccessTime(): String = DateTime.now().toString()
}
