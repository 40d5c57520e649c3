/*
 * Wraps a single integer total in its own data class.
 */
package co.galvania.android.myday.api.model

data class TasksCountModel(
    val total: Int
)
