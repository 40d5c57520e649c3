/*
 * Builds the record that goes back to JavaScript after a media pick. createFromPath gathers
 * dimensions, file name, MIME type and media type for a picked file. createFromCustom produces a
 * record that carries only a title for custom actions. Both are exposed as static methods, so Java
 * callers can reach them without the companion.
 */
package co.galvania.android.reactnativebridge.bridged.model

import android.content.Context
import android.net.Uri
import co.galvania.android.core.media.SpencerMimeType
import co.galvania.android.core.storage.dataManager.StorageDataManager
import java.io.File

data class MediaPickerResult(
    val fileName: String,
    val filePath: String,
    val mimeType: String?,
    val mediaType: String,
    val imageWidth: Int,
    val imageHeight: Int,
    val title: String?
) {
    companion object {
        /**
         * JvmOverloads generates Java overloads that drop trailing defaults, so Java callers can
         * omit external, originalFileName, mediaType and title from the end.
         */
        @JvmStatic
        @JvmOverloads
        fun createFromPath(
            context: Context,
            path: String,
            title: String? = null,
            mediaType: String? = null,
            originalFileName: String? = null,
            external: Boolean = false
        ): MediaPickerResult {
            // External files are read directly from disk, others are resolved through their URI
            val (imageWidth, imageHeight) = if (external) {
                val imageFile = File(path)
                StorageDataManager.getImageWidthAndHeight(imageFile)
            } else {
                val imageUri = Uri.parse(path)
                StorageDataManager.getImageWidthAndHeight(context, imageUri)
            }

            // Without an original name, the last segment after a slash is used, so
            // "/a/b/photo.jpg" gives "photo.jpg"; a path ending in "/" gives an empty name.
            val fileName = originalFileName ?: path.split("/").lastOrNull().orEmpty()
            // The MIME type is always resolved from the path parsed as a URI, even for external
            // files whose dimensions were read through File.
            val mimeType = SpencerMimeType.resolveFromUri(context, Uri.parse(path))
            // A media type supplied by the caller wins; otherwise it is looked up from the path
            // alone.
            val resolvedMediaType = mediaType ?: StorageDataManager.getImageMediaType(path)

            return MediaPickerResult(
                fileName = fileName,
                filePath = path,
                mimeType = mimeType,
                mediaType = resolvedMediaType,
                imageWidth = imageWidth,
                imageHeight = imageHeight,
                title = title
            )
        }

        @JvmStatic
        fun createFromCustom(title: String?): MediaPickerResult {
            // Custom picks have no file, so the name, path and media type are empty strings and
            // both dimensions are zero; only title carries the chosen option.
            return MediaPickerResult(
                fileName = "",
                filePath = "",
                mimeType = null,
                mediaType = "",
                imageWidth = 0,
                imageHeight = 0,
                title = title
            )
        }
    }
}
