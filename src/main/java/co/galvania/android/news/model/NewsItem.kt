/*
 * Holds the data of one news article, such as topics, like and comment counts, commenting settings
 * and attachments; the news list can nest further NewsItem entries.
 */
package co.galvania.android.news.model

import co.galvania.android.core.api.data.ApplicationDeepLink
import co.galvania.android.core.api.data.HrefLink
import co.galvania.android.core.media.File
import co.galvania.android.core.media.Media
import org.joda.time.DateTime

/**
 * likedByUser is the only var, so it can change in place without copy(), and any change also
 * alters equals and hashCode; surveys and news default to empty lists but may still be null.
 */
data class NewsItem(
    val id: Int,
    val activityId: String?,
    val isPublic: Boolean,
    val publishedAt: DateTime,
    val remoteUrl: String?,
    val author: String?,
    val title: String,
    val content: String?,
    val contentMedia: Media?,
    val contentMediaSquare: Media?,
    val attachments: List<File>?,
    val topics: List<NewsTopic>,
    val likeCount: Int,
    val commentCount: Int,
    val shareable: Boolean,
    val likeable: Boolean,
    val showAuthor: Boolean,
    val commentingType: CommentingType,
    val commentingDeepLinks: List<ApplicationDeepLink>?,
    val sourceTypeName: String,
    var likedByUser: Boolean = false,
    val surveys: List<HrefLink>? = emptyList(),
    val news: List<NewsItem>? = emptyList()
)
