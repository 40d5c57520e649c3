/*
 * Three RxJava callbacks for one download. The mapper turns the response into a shareable temp
 * file, the success consumer opens that file, and the error consumer shows the failure with a
 * retry. The two consumers take the same request, URL, extension and mime type, so each retry can
 * call SpencerFileManager.downloadAndOpen again with identical arguments.
 */
package co.galvania.android.core.media

import android.content.Context
import co.galvania.android.core.app.CoreActivity
import co.galvania.android.core.external.content.ExternalFileProvider
import io.reactivex.Observable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import okhttp3.ResponseBody
import retrofit2.Response

/**
 * Writes the response body to a shareable temp file, named after Content-Disposition when the
 * response has one, else given the URL's [extension].
 */
class DownloadAndOpenMapper(
    coreActivity: CoreActivity,
    apiRequest: Observable<Response<ResponseBody>>,
    private val extension: String,
    private val context: Context,
    fileUrl: String,
    mimeType: String?
) : Function<Response<ResponseBody>, java.io.File> {

    /**
     * With a Content-Disposition header, the provider is given only the response. Otherwise the
     * extension is passed with a leading dot, so pdf becomes .pdf.
     */
    override fun apply(response: Response<ResponseBody>): java.io.File =
        if (response.headers()["Content-Disposition"] != null) {
            ExternalFileProvider.createShareableTempFile(context, response)
        } else {
            ExternalFileProvider.createShareableTempFile(context, response, ".$extension")
        }
}

/**
 * Opens the downloaded file in a viewer.
 */
class DownloadAndOpenSuccess(
    private val coreActivity: CoreActivity,
    private val apiRequest: Observable<Response<ResponseBody>>,
    private val extension: String,
    private val context: Context,
    private val fileUrl: String,
    private val mimeType: String?
) : Consumer<java.io.File> {

    override fun accept(file: java.io.File) {
        // openFile receives a lambda that restarts the whole download with the same arguments;
        // openFile decides when to run it.
        ExternalFileProvider.openFile(coreActivity, file, {
            SpencerFileManager.downloadAndOpen(context, apiRequest, fileUrl, extension, mimeType)
        }, mimeType)
    }
}

/**
 * Shows a failed download in the loading overlay, with a retry.
 */
class DownloadAndOpenError(
    private val coreActivity: CoreActivity,
    private val apiRequest: Observable<Response<ResponseBody>>,
    private val extension: String,
    private val context: Context,
    private val fileUrl: String,
    private val mimeType: String?
) : Consumer<Throwable> {

    override fun accept(t: Throwable) {
        // The overlay is shown with null. Its error state gets the throwable and a retry that
        // restarts the download from scratch.
        coreActivity.showLoadingOverlay(null).showError(coreActivity, t) {
            SpencerFileManager.downloadAndOpen(context, apiRequest, fileUrl, extension, mimeType)
        }
    }
}
