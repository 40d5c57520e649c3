/*
 * Resolves mime types and extensions through Android's MimeTypeMap. Content uris are resolved by
 * their provider; other uris and plain paths use the extension of their last segment.
 */
package co.galvania.android.core.media

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap

/**
 * Mime type lookups through [MimeTypeMap].
 */
object SpencerMimeType {

    /**
     * The extension is lowercased first, so JPG and jpg are looked up the same way.
     */
    fun resolveFromExtension(extension: String): String? =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.lowercase())

    /** Word, Excel and PowerPoint types, binary, OpenXML and macro-enabled. */
    fun isMicrosoftType(mime: String?): Boolean {
        if (mime == null) return false
        // Matches the exact msword string or one of the prefixes. For example,
        // application/vnd.openxmlformats-officedocument.wordprocessingml.document matches the last
        // prefix.
        return mime == "application/msword" ||
            mime.startsWith("application/vnd.ms-word") ||
            mime.startsWith("application/vnd.ms-excel") ||
            mime.startsWith("application/vnd.ms-powerpoint") ||
            mime.startsWith("application/vnd.openxmlformats-officedocument.")
    }

    fun resolveFromUri(context: Context, uri: Uri): String? =
        if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
            // Content uris ask the content resolver; file and other uris fall back to the
            // extension in the path.
            context.contentResolver.getType(uri)
        } else {
            resolveFromPath(uri.path)
        }

    fun resolveExtensionFromMimeType(mime: String): String? =
        MimeTypeMap.getSingleton().getExtensionFromMimeType(mime)

    /** From the extension of the last segment of [path]; null when it has none. */
    internal fun resolveFromPath(path: String?): String? {
        // For a/b.tar.gz the segment is b.tar.gz and the result is gz. For a.dir/file there is no
        // dot in the last segment, so the extension is empty and the method returns null. A null
        // path is treated as empty.
        val extension = path.orEmpty().substringAfterLast('/').substringAfterLast('.', "")
        return if (extension.isEmpty()) null else resolveFromExtension(extension)
    }
}
