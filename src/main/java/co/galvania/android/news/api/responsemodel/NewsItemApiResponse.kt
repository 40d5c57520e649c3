/*
 * Holds one news item from the API: its identity, publishing details, text, counters and display
 * flags. Linked media, files, topics and related lighter news items are each wrapped in
 * HateosPropertyProxy, while surveys are plain HrefLink entries.
 */
package co.galvania.android.news.api.responsemodel

import co.galvania.android.core.api.data.ApplicationDeepLink
import co.galvania.android.core.api.data.HrefLink
import co.galvania.android.core.api.hateoas.HateosPropertyProxy
import co.galvania.android.core.media.File
import co.galvania.android.core.media.Media
import org.joda.time.DateTime

/**
 * Attachments, documents, surveys, news, both feature media fields and commenting_deep_links are
 * nullable, but topics must always be a list, possibly empty; commenting_type and source_type_name
 * stay raw strings.
 */
data class NewsItemApiResponse(
    val id: Int,
    val activity_id: String?,
    val is_public: Boolean,
    val published_at: DateTime,
    val remote_url: String?,
    val author: String?,
    val title: String,
    val content: String?,
    val feature_media: HateosPropertyProxy<Media>?,
    val feature_media_square: HateosPropertyProxy<Media>?,
    val attachments: List<HateosPropertyProxy<File>>?,
    val documents: List<HateosPropertyProxy<File>>?,
    val topics: List<HateosPropertyProxy<NewsTopicApiResponse>>,
    val like_count: Int,
    val comment_count: Int,
    val shareable: Boolean,
    val is_likeable: Boolean,
    val show_author: Boolean,
    val commenting_type: String,
    val commenting_deep_links: List<ApplicationDeepLink>?,
    val source_type_name: String,
    val surveys: List<HrefLink>?,
    val news: List<HateosPropertyProxy<NewsItemApiLightResponse>>?
)
