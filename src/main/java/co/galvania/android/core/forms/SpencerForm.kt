package co.galvania.android.core.forms

import co.galvania.android.core.forms.api.ApiFormMethod

/** A server-described form and where to submit it. */
data class SpencerForm(
    val title: String,
    val submitTitle: String,
    val elements: List<Any>?,
    val properties: Map<String, Any>?,
    val description: String?,
    val successMessage: String?,
    val method: ApiFormMethod,
    val url: String,
    val apiName: String,
    val loadingMessage: String
)
