package co.galvania.android.news.model

/** How a news item can be commented on: not at all, in the app, or through deep links to other apps. */
enum class CommentingType {
    NONE,
    INTERNAL,
    DEEP_LINK
}
