// Stand-in for the maker's crash-reporting service (a crash-reporting backend is not rebuilt): keeps the user id only.
package co.novemberfive.android.serviceprovider.core.crashlogging

open class CrashLoggingService {
    var userId: String? = null
        private set

    open fun setUserId(id: String) {
        userId = id
    }
}
