/*
 * Holds one assigned task: its id, source publication, an optional category link, plus status and
 * closed date strings.
 */
package co.galvania.android.myday.api.model

import co.galvania.android.core.api.data.HrefLink
import co.galvania.android.myday.api.model.taskPublication.TaskPublicationModel

data class MyTaskModel(
    val id: Int,
    val task_publication: TaskPublicationModel,
    val category: HrefLink?,
    val status: String,
    val closed_date: String
)
