package co.galvania.android.core.storage.dataManager

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import co.galvania.android.core.media.SpencerMimeType
import java.io.File
import java.io.FileInputStream
import java.io.InputStream

/**
 * Reads image sizes and media kinds of picked files.
 */
object StorageDataManager {

    fun getImageWidthAndHeight(file: File): Pair<Int, Int> =
        readBounds { FileInputStream(file) }

    /** A uri without scheme is read as a file path. */
    fun getImageWidthAndHeight(context: Context, uri: Uri): Pair<Int, Int> =
        readBounds { if (uri.scheme == null) FileInputStream(uri.path) else context.contentResolver.openInputStream(uri) }

    /**
     * "image", "video" or "file", from the mime type: the [context]'s resolver for content uris,
     * else the path's extension.
     */
    fun getImageMediaType(path: String, context: Context? = null): String {
        val mime = if (context != null) {
            SpencerMimeType.resolveFromUri(context, Uri.parse(path))
        } else {
            SpencerMimeType.resolveFromPath(path)
        }
        return when {
            mime?.startsWith("image/") == true -> "image"
            mime?.startsWith("video/") == true -> "video"
            else -> "file"
        }
    }

    /** Decodes only the bounds; (0, 0) when the stream cannot be opened or is no image. */
    private fun readBounds(open: () -> InputStream?): Pair<Int, Int> {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        try {
            open()?.use { BitmapFactory.decodeStream(it, null, options) }
        } catch (e: Exception) {
            return Pair(0, 0)
        }
        return Pair(maxOf(options.outWidth, 0), maxOf(options.outHeight, 0))
    }
}
