/*
 * Describes one task publication: nullable id, title, description, status, integer priority, type,
 * due and creation dates kept as strings, plus category links.
 */
package co.galvania.android.myday.api.model.taskPublication

import co.galvania.android.core.api.data.HrefLink

data class TaskPublicationModel(
    val id: Int?,
    val content_title: String,
    val content_description: String,
    val status: String,
    val priority: Int,
    val due_date: String,
    val type: String,
    val created_at: String,
    val categories: List<HrefLink>
)
