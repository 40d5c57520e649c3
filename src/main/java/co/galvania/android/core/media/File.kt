package co.galvania.android.core.media

/**
 * A file attachment as the API sends it.
 */
data class File(
    val name: String,
    val signed_url: String,
    val mime_type: String?,
    val extension: String
)
