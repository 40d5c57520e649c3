/*
 * A task category; its title becomes a critical card's tag.
 */
package co.galvania.android.myday.api.model.taskPublication

data class CategoryModel(
    val id: Int,
    val title: String
)
