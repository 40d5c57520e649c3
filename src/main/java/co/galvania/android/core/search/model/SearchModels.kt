package co.galvania.android.core.search.model

import co.galvania.android.core.search.api.SearchModelType

/** One search hit handed to a module, with its data. */
data class SearchRequest(val query: String, val data: Any?)

/** A module's result for a [SearchRequest]. */
data class SearchResult(
    val originalRequest: SearchRequest,
    val modelSet: SearchModelType,
    val model: Any?,
    val moduleName: String,
    val moduleId: String
)

/** A module's results, grouped under its name. */
data class SearchResultGroup(val moduleName: String, val results: List<SearchResult>)
