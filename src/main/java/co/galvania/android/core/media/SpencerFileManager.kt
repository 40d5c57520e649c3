/*
 * Opens remote files, media and links for the user and uploads local files to Azure blob storage.
 * Files and media go through one private openFile, which picks a MIME type and sends Office types
 * to the online viewer. Other types fire a VIEW intent, or fall back to downloadAndOpen on
 * Honeywell devices or when no app can handle it. Links go through openWebsite, which also turns
 * mailto: and tel: links into mail and call actions. The two upload methods run synchronously and
 * report through callbacks.
 */
package co.galvania.android.core.media

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.text.format.Formatter
import android.webkit.MimeTypeMap
import androidx.core.net.toUri
import co.novemberfive.android.serviceprovider.core.ServiceProvider
import co.novemberfive.android.serviceprovider.core.logging.LoggingService
import co.galvania.android.core.api.ApiUtils
import co.galvania.android.core.extensions.asCoreActivity
import co.galvania.android.core.external.actions.UserCommunication
import co.galvania.android.core.rx.bindOnLifecycle
import co.galvania.android.core.utils.DeviceInfoUtils
import com.microsoft.azure.storage.blob.CloudBlockBlob
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.net.URI
import java.net.URLEncoder
import okhttp3.ResponseBody
import retrofit2.Response

/**
 * SpencerFileManager class that handles displaying the cached or downloaded data to the user
 */
object SpencerFileManager {

    /**
     * Counts the activities that startActivity could resolve for this intent, since
     * MATCH_DEFAULT_ONLY keeps only those accepting the default category; an empty result maps to
     * NoApplications.
     */
    private fun canBeHandled(intent: Intent, context: Context): IntentHandlers {
        val info =
            context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        return if (info.isEmpty()) {
            IntentHandlers.NoApplications
        } else {
            IntentHandlers.CanBeHandled(info.size)
        }
    }

    @JvmOverloads
    fun openFile(context: Context, file: File, apiRequest: Observable<Response<ResponseBody>>? = null) {
        val mime = SpencerMimeType.resolveFromExtension(file.extension).orEmpty()
        if (mime.isNotBlank()) {
            openFile(context, file.name, file.signed_url, file.mime_type, apiRequest)
        } else {
            openWebsite(context, file.name, file.signed_url)
        }
    }

    @JvmOverloads
    fun openMedia(context: Context, media: Media, apiRequest: Observable<Response<ResponseBody>>? = null) {
        openFile(context, media.name, media.signed_url, media.mime_type, apiRequest)
    }

    private fun openFile(context: Context, name: String,
                         url: String, mimeType: String? = null, apiRequest: Observable<Response<ResponseBody>>? = null) {

        // A null or blank mimeType is guessed from the URL's extension, and can still end up null
        // when that extension is unknown.
        val mime = if (mimeType.isNullOrBlank()) {
            val ext = MimeTypeMap.getFileExtensionFromUrl(url)
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
        } else {
            mimeType
        }

        // Office documents are shown in the online Office viewer
        if (SpencerMimeType.isMicrosoftType(mime)) {
            // The whole signed URL is percent-encoded so that its own query string stays inside
            // the src parameter.
            val encodedUrl = URLEncoder.encode(url, "UTF-8")
            openWebsite(context, name, "https://view.officeapps.live.com/op/view.aspx?src=$encodedUrl")
        } else {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(Uri.parse(url), mime)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            // On Honeywell devices the file is always downloaded first, whatever handlers exist.
            if (DeviceInfoUtils.runningOnHoneywell) {
                val fileType = MimeTypeMap.getFileExtensionFromUrl(url)
                downloadAndOpen(context, apiRequest, url, fileType, mimeType)
                return
            }

            when (val handlers = canBeHandled(intent, context)) {
                IntentHandlers.NoApplications -> {
                    val fileType = MimeTypeMap.getFileExtensionFromUrl(url)
                    downloadAndOpen(context, apiRequest, url, fileType, mimeType)
                }
                is IntentHandlers.CanBeHandled -> {
                    // Several handlers get a chooser titled with the file name, while exactly one
                    // is started directly.
                    if (handlers.handlersAmount > 1) {
                        context.startActivity(
                                Intent.createChooser(intent, name)
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    } else {
                        context.startActivity(intent)
                    }
                }
            }

        }
    }

    // Downloads the file through the given request and opens it afterwards
    internal fun downloadAndOpen(context: Context, apiRequest: Observable<Response<ResponseBody>>?, fileUrl: String, extension: String, mimeType: String? = null) {
        // Returns silently when the context is not a core activity or when no request is given, so
        // neither handler runs.
        val coreActivity = context.asCoreActivity() ?: return

        if (apiRequest != null) {
            // The download is tied to the activity lifecycle. The mapper runs before observeOn,
            // and only the success and error handlers are switched to the main thread. All three
            // get the same arguments.
            ApiUtils.addApiLogic(apiRequest, "")
                    .bindOnLifecycle(coreActivity)
                    .map(DownloadAndOpenMapper(coreActivity, apiRequest, extension, context, fileUrl, mimeType = mimeType))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(DownloadAndOpenSuccess(coreActivity, apiRequest, extension, context, fileUrl, mimeType = mimeType),
                            DownloadAndOpenError(coreActivity, apiRequest, extension, context, fileUrl, mimeType = mimeType))
        }
    }

    fun openWebsite(context: Context, name: String, url: String) {
        if (url.isNotEmpty()) {
            if (url.startsWith("mailto:")) {
                // We want to open an email app, but supplied the url with a preceding 'mailto:', so we need to remove it first
                UserCommunication.sendEmail(context, url.replace("mailto:", ""))
                return
            }

            if (url.startsWith("tel:")) {
                UserCommunication.makeCall(context, url.replace("tel:", ""))
                return
            }

            var putStartUrl = url
            if (!putStartUrl.startsWith("http://") && !putStartUrl.startsWith("https://")) {
                putStartUrl = "http://$putStartUrl"
            }

            val browserIntent = Intent(Intent.ACTION_VIEW)
            browserIntent.data = Uri.parse(putStartUrl)
            context.startActivity(Intent.createChooser(browserIntent, name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    /**
     * Blocks the calling thread for the whole upload, and both callbacks run on that thread. An
     * exception thrown by onSuccess itself is also logged and passed to onError.
     */
    fun uploadFileToAzure(signedUrl: URI, fileUrl: String, onSuccess: () -> Unit, onError: (Throwable) -> Unit) {
        try {
            val blob = CloudBlockBlob(signedUrl)
            blob.uploadFromFile(fileUrl)
            onSuccess()
        } catch (e: Exception) {
            ServiceProvider.get<LoggingService>().log(this, e)
            onError(e)
        }
    }

    fun uploadFileToAzure(context: Context, signedUrl: URI, fileUri: URI, onSuccess: () -> Unit, onError: (Throwable) -> Unit) {
        try {
            // The java.net.URI is turned into an Android Uri through its string form so the
            // content resolver can open it.
            val inputStream = context.contentResolver.openInputStream(fileUri.toString().toUri())

            // If the resolver returns no stream, neither callback is called. use closes the stream
            // after the upload, even when it fails.
            inputStream?.use {
                val blob = CloudBlockBlob(signedUrl)
                // -1: the length is unknown, so the whole stream is read, whatever available() reports.
                blob.upload(it, -1, null, null, null)

                onSuccess()
            }

        } catch (e: Exception) {
            ServiceProvider.get<LoggingService>().log(this, e)
            onError(e)
        }
    }

    fun calculateFileSize(context: Context, size: Long): String {
        // Formats the byte count as short, locale-aware text with a size unit.
        return Formatter.formatShortFileSize(context, size)
    }

    /**
     * Result of canBeHandled: either no matching app or the number of apps that can handle the
     * intent.
     */
    private sealed class IntentHandlers {
        object NoApplications : IntentHandlers()
        class CanBeHandled(val handlersAmount: Int) : IntentHandlers()
    }
}
