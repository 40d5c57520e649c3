package co.galvania.android.news.api.responsemodel

/** A news topic as the API sends it. */
data class NewsTopicApiResponse(val id: Int, val name: String)
