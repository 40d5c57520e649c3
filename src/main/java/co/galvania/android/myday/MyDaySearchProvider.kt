/*
 * Turns a task and its optional category into the flat item a search result holds. The category
 * title stays null when no category is given.
 */
package co.galvania.android.myday

import co.galvania.android.myday.api.model.MyTaskModel
import co.galvania.android.myday.api.model.taskPublication.CategoryModel

/** Builds the item a task search result carries. */
class MyDaySearchProvider {
    fun createMyDayItem(task: MyTaskModel, category: CategoryModel?) = MyDaySearchItem(
        task.id,
        task.task_publication.content_title,
        task.task_publication.content_description,
        task.status,
        category?.title
    )
}

data class MyDaySearchItem(
    val id: Int,
    val title: String,
    val description: String,
    val status: String,
    val categoryTitle: String?
)
