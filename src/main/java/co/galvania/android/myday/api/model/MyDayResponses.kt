package co.galvania.android.myday.api.model

import co.galvania.android.core.api.data.HrefLink

/** A list of links, as the task and alert lists answer. */
data class TaskLinksResponse(val items: List<HrefLink>)

data class TasksCountResponse(val count: Int)
