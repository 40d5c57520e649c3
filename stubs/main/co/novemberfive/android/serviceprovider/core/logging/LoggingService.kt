// Stand-in for the maker's logging service (not served): writes to the Android log.
package co.novemberfive.android.serviceprovider.core.logging

import android.util.Log

open class LoggingService {
    open fun log(tag: Any, message: String?) {
        Log.d(tag.javaClass.simpleName, message.orEmpty())
    }

    open fun log(tag: Any, throwable: Throwable) {
        Log.e(tag.javaClass.simpleName, throwable.message, throwable)
    }

    open fun log(throwable: Throwable) {
        Log.e("LoggingService", throwable.message, throwable)
    }
}
