/*
 * An alert as the single-alert link returns it.
 */
package co.galvania.android.myday.api.model

data class AlertModel(
    val id: Int,
    val title: String,
    val description: String,
    val created_at: String
)
