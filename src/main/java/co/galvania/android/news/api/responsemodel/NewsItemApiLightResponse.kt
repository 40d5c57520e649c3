/*
 * Immutable holder for one news item. Required ids, title, publish time, counters and behaviour
 * flags sit beside nullable text, links, deep links and media. The two feature media fields hold
 * HateosPropertyProxy wrappers around Media, not Media values. Data class equality compares all
 * eighteen properties.
 */
package co.galvania.android.news.api.responsemodel

import co.galvania.android.core.api.data.ApplicationDeepLink
import co.galvania.android.core.api.hateoas.HateosPropertyProxy
import co.galvania.android.core.media.Media
import org.joda.time.DateTime

data class NewsItemApiLightResponse(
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
    val like_count: Int,
    val comment_count: Int,
    val shareable: Boolean,
    val is_likeable: Boolean,
    val show_author: Boolean,
    val commenting_type: String,
    val commenting_deep_links: List<ApplicationDeepLink>?,
    val source_type_name: String
)
