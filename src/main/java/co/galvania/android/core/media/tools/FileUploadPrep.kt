package co.galvania.android.core.media.tools

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.provider.OpenableColumns

import androidx.exifinterface.media.ExifInterface

import co.novemberfive.android.serviceprovider.core.ServiceProvider
import co.novemberfive.android.serviceprovider.core.logging.LoggingService
import co.galvania.android.core.extensions.toBitmap
import co.galvania.android.core.media.SpencerMimeType

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream

import kotlin.math.max
import kotlin.math.min

object FileUploadPrep {

    /**
     * Creates a file from a [uri] to be uploaded.
     *
     * The file is created as a temporary file in the cache directory of the [Context].
     * JPEG images are resized, rotated according to their EXIF orientation and re-encoded.
     *
     * @return the result, or null if the mime type or extension could not be resolved, the [uri] could not be opened
     *  or a JPEG could not be decoded
     */
    @JvmStatic
    fun createFileForUpload(context: Context, uri: Uri): AccessibleFileResult? {
        // A null mime type or extension makes the whole call return null before any file is
        // created.
        val mimeType = SpencerMimeType.resolveFromUri(context, uri)
        val extension = mimeType?.let { SpencerMimeType.resolveExtensionFromMimeType(it) }
        val name = getFileName(context, uri)
        var exifDescriptor: FileDescriptor? = null

        return if (null != mimeType && null != extension) {
            if (mimeType == "image/jpeg") {
                // Used only to read the EXIF orientation; decoding opens its own descriptor below.
                val descriptor = context.contentResolver.openFileDescriptor(uri, "r", null)
                exifDescriptor = descriptor?.fileDescriptor
            }

            var rotationDegrees = 0
            if (mimeType == "image/jpeg" && exifDescriptor != null) {
                rotationDegrees = getDegreesFromExif(exifDescriptor)
            }

            val cacheDir = context.cacheDir
            cacheDir?.mkdirs()

            // Named like file-upload<random>.jpg for an image/jpeg source.
            val file = File.createTempFile("file-upload", ".$extension", cacheDir)
            val descriptor = context.contentResolver.openFileDescriptor(uri, "r", null)
            // A uri that cannot be opened makes this use, and so the whole call, yield null.
            descriptor?.use {
                val bitmap: Bitmap?
                if (mimeType == "image/jpeg") {
                    // The longest side is capped at 1920 pixels, and the re-encoded JPEG is
                    // written to the temp file.
                    bitmap = resizeAndRotateJpeg(descriptor.fileDescriptor, file, 1920, rotationDegrees)?.also {
                        writeToFile(file, it)
                    } ?: return null
                } else  {
                    val inputStream = FileInputStream(descriptor.fileDescriptor)
                    val outputStream = FileOutputStream(file)
                    // Non-JPEG content is copied byte for byte, without resizing.
                    inputStream.copyTo(outputStream)
                    inputStream.close()
                    outputStream.close()

                    bitmap = Uri.fromFile(file).toBitmap(context)
                }
                AccessibleFileResult(file, mimeType, name, bitmap)
            }
        } else {
            null
        }
    }

    private fun getFileName(context: Context, uri: Uri): String? {
        // Content uris use the provider's display name; a cursor with no row falls back to the
        // path.
        if (uri.scheme == "content") {
            val cursor = context.contentResolver.query(uri, null, null, null, null)
            cursor?.use {
                if (cursor.moveToFirst()) {
                    return cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                }
            }
        }
        // Takes the last path segment, e.g. "/a/b/photo.jpg" gives "photo.jpg"; a path without '/'
        // is returned whole.
        var result: String? = uri.path
        result?.let {
            val cut = it.lastIndexOf('/')
            if (cut != -1) {
                result = it.substring(cut + 1)
            }
        }
        return result
    }

    /**
     * Decodes a JPEG, resizes it so that its longest side is at most [maxDimension]
     * and rotates it if the [rotationDegrees] is not 0.
     * @param fileDescriptor the [java.io.FileDescriptor] to process
     * @param file the target file; it is not written here
     * @param maxDimension the max width/height
     * @param rotationDegrees the degrees of rotation
     * @return the processed [Bitmap], or null if it could not be decoded
     */
    @JvmStatic
    private fun resizeAndRotateJpeg(
        fileDescriptor: FileDescriptor,
        file: File,
        maxDimension: Int,
        rotationDegrees: Int
    ): Bitmap? {
        return try {
            BitmapFactory.decodeFileDescriptor(fileDescriptor)?.let { bitmap ->
                var compressedBitmap: Bitmap = resizeBitMap(bitmap, maxDimension)
                // Rotation runs after resizing, so a 90 degree turn of 1920x1440 yields 1440x1920.
                compressedBitmap = rotateBitmap(
                    compressedBitmap,
                    rotationDegrees.toFloat()
                )
                compressedBitmap
            }
        } catch (exception: Exception) {
            ServiceProvider.get(LoggingService::class.java).log(exception)
            null
        }
    }

    private fun resizeBitMap(src: Bitmap, maxDimension: Int): Bitmap {
        val originalWidth = src.width
        val originalHeight = src.height
        var resizedWidth = maxDimension
        var resizedHeight = maxDimension
        val maxSide = max(originalHeight, originalWidth)
        val minSide = min(originalHeight, originalWidth)

        // Never upscales: images within the limit are returned as decoded.
        if (maxSide <= maxDimension) return src

        // E.g. 4000x3000 at 1920 gives ratio 0.75 and 1920x1440; 3000x4000 gives 1440x1920.
        val ratio = minSide.toFloat() / maxSide.toFloat()
        if (maxSide == originalWidth) {
            resizedWidth = maxDimension
            resizedHeight = Math.round(resizedWidth * ratio)
        } else {
            resizedHeight = maxDimension
            resizedWidth = Math.round(resizedHeight * ratio)
        }
        return Bitmap.createScaledBitmap(src, resizedWidth, resizedHeight, false)
    }


    private fun rotateBitmap(srcBitmap: Bitmap, angle: Float): Bitmap {
        // Unrotated input is returned as is and not recycled.
        if(angle == 0f) return srcBitmap

        val matrix = Matrix()
        matrix.postRotate(angle)
        val rotatedBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.width, srcBitmap.height, matrix, true)
        // The pre-rotation bitmap is released, since only the rotated copy is returned.
        srcBitmap.recycle()
        return rotatedBitmap
    }

    private fun writeToFile(file: File, bitmap: Bitmap): File {
        val outputStream = BufferedOutputStream(FileOutputStream(file))
        // Quality is 75 of 100. Compress writes no EXIF orientation, hence the pixels were rotated
        // beforehand.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 75, outputStream)
        outputStream.flush()
        outputStream.close()
        return file
    }

    private fun getDegreesFromExif(fileDescriptor: FileDescriptor): Int {
        val exif = ExifInterface(fileDescriptor)
        // A missing tag reads as 0, and mirrored orientations also map to 0 degrees.
        val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)

        return when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
    }
}
