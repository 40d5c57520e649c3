/*
 * Holds one bookmarked news entry. When a NewsItem is passed, publishedAt and both media fields
 * default to its values; without one they stay null unless given directly.
 */
package co.galvania.android.news.model

import co.galvania.android.core.media.Media
import org.joda.time.DateTime

/**
 * bookmarkId may be null, and all three access flags default to false.
 */
data class BookmarkedNewsItem(
    val bookmarkId: Int? = null,
    val selfLink: String,
    val title: String,
    val url: String?,
    val forbiddenAccess: Boolean = false,
    val notAvailableForSpecificLanguage: Boolean = false,
    val pageNotFound: Boolean = false,
    val newsItem: NewsItem? = null,
    val publishedAt: DateTime? = newsItem?.publishedAt,
    val contentMedia: Media? = newsItem?.contentMedia,
    val contentMediaSquare: Media? = newsItem?.contentMediaSquare
)
