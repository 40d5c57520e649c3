package co.galvania.android.core.external.content

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.URLUtil

import androidx.core.content.FileProvider

import co.novemberfive.android.serviceprovider.core.ServiceProvider
import co.novemberfive.android.serviceprovider.core.logging.LoggingService
import co.novemberfive.android.spencer.core.R
import co.galvania.android.core.app.CoreActivity

import java.io.File
import java.io.FileOutputStream

import okhttp3.ResponseBody

import retrofit2.Response

/**
 * A Helper object to open external files
 */
object ExternalFileProvider : FileProvider() {

    @JvmStatic
    fun createShareableTempFile(context: Context, extension: String): File {
        // The extension must include its leading dot: ".pdf" gives a name like doc123.pdf, and ""
        // gives no extension. The file lives in cacheDir.
        return File.createTempFile("doc", extension, context.cacheDir)
    }

    @JvmStatic
    fun createSharableUri(context: Context, file: File): Uri {
        // The authority must match the provider declared for this package, e.g.
        // "com.example.external.content.ExternalFileProvider" for package "com.example". Otherwise
        // getUriForFile throws.
        return getUriForFile(
            context,
            context.packageName + ".external.content.ExternalFileProvider",
            file
        )
    }

    @JvmStatic
    fun createShareableTempFile(context: Context, response: Response<ResponseBody>, fileExtension: String): File {
        val documentFile = createShareableTempFile(context, fileExtension)

        // Both streams are closed even if copying fails, but the partly written temp file stays on
        // disk.
        response.body().byteStream().use { inputStream ->
            FileOutputStream(documentFile).use { outputStream ->
                inputStream.copyTo(outputStream)
            }
        }

        return documentFile
    }

    @JvmStatic
    fun createShareableTempFile(context: Context, response: Response<ResponseBody>): File {
        val contentDisposition = response.headers()["Content-Disposition"]
        val contentType = response.headers()["Content-Type"]
        // With no url given, the name comes from Content-Disposition or, failing that, from the
        // content type.
        val filename = URLUtil.guessFileName(null, contentDisposition, contentType)

        // The extension keeps its dot: "report.pdf" gives ".pdf". A name without a dot gives "",
        // so the temp file has no extension.
        val fileExtension = if (filename.lastIndexOf(".") != -1) {
            filename.substring(filename.lastIndexOf("."))
        } else {
            ""
        }

        val documentFile = createShareableTempFile(context, fileExtension)

        response.body().byteStream().use { inputStream ->
            FileOutputStream(documentFile).use { outputStream ->
                inputStream.copyTo(outputStream)
            }
        }

        return documentFile
    }

    /**
     * This methods opens up an external Activity that handles the the view intent for the given file.
     * If no suitable activity for the file type can be found in the firmware a dialog is shown.
     *
     * @param coreActivity  The current active activity to show the loading overlay and errors.
     * @param file          The file to be displayed.
     * @param retryFunction The function that can be retried in case of error.
     * @param fileType Optionally overwrite the file type to open it with a specific program
     *                 e.g. application/pdf
     */
    @JvmStatic
    fun openFile(coreActivity: CoreActivity, file: File, retryFunction: () -> Unit, fileType: String? = null) {
        ServiceProvider.get(LoggingService::class.java).log(this, "Trying to open file")

        val intent = Intent(Intent.ACTION_VIEW)
        val uri = createSharableUri(coreActivity, file)

        intent.setDataAndType(uri, fileType)
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        try {
            coreActivity.startActivity(intent)
            coreActivity.showLoadingOverlay(null).dismiss()
        } catch (t: Exception) {
            ServiceProvider.get(LoggingService::class.java).log(this, t)

            // Only a missing viewer gets the unsupported-file message. Any other exception uses
            // the generic error overlay. Both offer retryFunction.
            if (t is ActivityNotFoundException) {
                val overlay = coreActivity.showLoadingOverlay(null)
                val title = coreActivity.getString(R.string.core_file_unsupported_title)
                // The "{{extension}}" placeholder becomes e.g. ".pdf". Files without an extension
                // get the general text instead.
                val message = if (file.extension.isNotBlank()) {
                    coreActivity.getString(R.string.core_file_unsupported_description_known_filetype)
                        .replace("{{extension}}", ".${file.extension}")
                } else {
                    coreActivity.getString(R.string.core_file_unsupported_description_general)
                }

                overlay.showError(
                    title,
                    message,
                    coreActivity.getString(R.string.core_general_cancel),
                    coreActivity.getString(R.string.core_general_retry),
                    retryFunction
                )
            } else {
                coreActivity.showLoadingOverlay(null).showError(coreActivity, t, retryFunction)
            }
        }
    }

    /**
     * This methods creates a sharable clone of the passed file in the cache directory of the app and returns it's Uri
     *
     * @param context App context which can be the main Application
     * @param file    The file to be cloned
     * @return The Uri of the file in the new context
     */
    @JvmStatic
    fun copyFileToContent(context: Context, file: File): Uri {
        // The copy keeps the source extension so viewers can recognise the type. Overwrite must be
        // true because createTempFile already created the empty target, and copyTo would otherwise
        // throw.
        val tmpFile = createShareableTempFile(context, "." + file.extension)
        file.copyTo(tmpFile, true)

        return createSharableUri(context, tmpFile)
    }

    /**
     * This methods creates a sharable from the file on the filesystem.
     *
     * @param context          App context which can be the main Application
     * @param absoluteFilePath The absolute file path to be cloned
     * @return The Uri of the file in the new context
     */
    @JvmStatic
    fun copyFileToContent(context: Context, absoluteFilePath: String): Uri {
        return copyFileToContent(context, File(absoluteFilePath))
    }
}
