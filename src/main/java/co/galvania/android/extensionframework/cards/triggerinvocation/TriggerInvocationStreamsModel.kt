package co.galvania.android.extensionframework.cards.triggerinvocation

import co.galvania.android.core.getstream.models.CoreStreamActivityModel

/** A trigger invocation of an extension: what to show and the in-app route it opens. */
data class TriggerInvocationStreamsModel(
    val id: String,
    val title: String,
    val description: String?,
    val url: String
) : CoreStreamActivityModel()
