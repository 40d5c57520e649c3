// Stand-in for the maker's URI utility (not served): builds scheme://path?key=value URIs.
package co.novemberfive.android.utils.uri

import android.net.Uri

open class UriBuilder(private val scheme: String) {
    private var path = ""
    private val params = LinkedHashMap<String, String?>()

    fun setPath(path: String): UriBuilder = apply { this.path = path }

    fun setParam(key: String, value: String?): UriBuilder = apply { params[key] = value }

    fun clear(): UriBuilder = apply { path = ""; params.clear() }

    fun build(): Uri {
        val builder = Uri.parse("$scheme://$path").buildUpon()
        params.forEach { (key, value) -> builder.appendQueryParameter(key, value) }
        return builder.build()
    }
}
