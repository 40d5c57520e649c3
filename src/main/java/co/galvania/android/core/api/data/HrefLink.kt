package co.galvania.android.core.api.data

/** A link to a resource of the API, as an absolute URL. */
data class HrefLink(val href: String)
