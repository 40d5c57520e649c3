/*
 * Turns a search request whose data is a My Day task into a search result for that task. If the
 * task has a category, the category is fetched from the sync service and the result item is built
 * with it; otherwise the item is built at once without a category. Results are tagged with the
 * task search model type and the module's name, used as both module name and module id.
 */
package co.galvania.android.myday

import co.galvania.android.core.search.api.SearchModelType
import co.galvania.android.core.search.model.SearchRequest
import co.galvania.android.core.search.model.SearchResult
import co.galvania.android.myday.api.model.MyTaskModel

import io.reactivex.Observable
import io.reactivex.functions.Function

internal class MyDayOnSearchFunction(private val module: MyDayModule) : Function<SearchRequest, Observable<SearchResult>> {
    override fun apply(searchRequest: SearchRequest): Observable<SearchResult> {
        // Requests whose data is not a task, or is null, fall through to an empty observable at
        // the end.
        val model = searchRequest.data as? MyTaskModel
        if (model != null) {
            val category = model.category
            // With a category, one result is emitted per category model the service emits, so an
            // empty service stream yields no result.
            val searchResult = if (category != null) {
                // Attempt to fetch category related to the task
                module.myDaySyncService.getCategory(category)
                    .map { categoryModel ->
                        SearchResult(
                            originalRequest = searchRequest,
                            modelSet = SearchModelType(
                                name = MyDayConstantsProvider.SEARCH_MODEL_API_NAME,
                                associatedClass = MyTaskModel::class.java
                            ),
                            model = module.myDaySearchProvider.createMyDayItem(model, categoryModel),
                            moduleName = module.getModuleName(),
                            moduleId = module.getModuleName()
                        )
                    }
            } else {
                // Without a category no lookup is needed and a single result with a null category
                // is emitted immediately.
                Observable.just(
                    SearchResult(
                        originalRequest = searchRequest,
                        modelSet = SearchModelType(
                            name = MyDayConstantsProvider.SEARCH_MODEL_API_NAME,
                            associatedClass = MyTaskModel::class.java
                        ),
                        model = module.myDaySearchProvider.createMyDayItem(model, null),
                        moduleName = module.getModuleName(),
                        moduleId = module.getModuleName()
                    )
                )
            }

            return searchResult
        }
        // Completes without emitting, so a non-task request adds nothing to the search results.
        return Observable.empty()
    }
}
