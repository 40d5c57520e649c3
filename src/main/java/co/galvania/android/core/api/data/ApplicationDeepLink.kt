package co.galvania.android.core.api.data

/** A link into another application, as the API describes it. */
data class ApplicationDeepLink(val platform: String?, val url: String)
