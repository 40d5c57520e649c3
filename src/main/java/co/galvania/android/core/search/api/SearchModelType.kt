package co.galvania.android.core.search.api

/** A kind of searchable model: its API name and the class results are parsed into. */
data class SearchModelType(val name: String, val associatedClass: Class<*>)
