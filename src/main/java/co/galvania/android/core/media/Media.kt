package co.galvania.android.core.media

/**
 * A media item (image or video) as the API sends it.
 */
data class Media(
    val name: String,
    val signed_url: String,
    val mime_type: String?
)
