package co.galvania.android.core.media

import android.content.Context
import co.galvania.android.core.api.ApiUtils
import co.galvania.android.core.app.CoreActivity
import co.galvania.android.core.external.content.ExternalFileProvider
import co.galvania.android.core.rx.bindOnLifecycle
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import okhttp3.ResponseBody
import retrofit2.Response

/**
 * Runs [apiRequest], writes its body to a shareable temp file off the main thread and opens it
 * on the main thread; failures show the error overlay. Both offer this same call as retry.
 */
internal fun downloadAndOpenFile(
    coreActivity: CoreActivity,
    apiRequest: Observable<Response<ResponseBody>>,
    extension: String,
    context: Context,
    fileUrl: String,
    mimeType: String?
) {
    ApiUtils.addApiLogic(apiRequest, "")
        .bindOnLifecycle(coreActivity)
        .map(DownloadAndOpenMapper(coreActivity, apiRequest, extension, context, fileUrl, mimeType))
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
            DownloadAndOpenSuccess(coreActivity, apiRequest, extension, context, fileUrl, mimeType),
            DownloadAndOpenError(coreActivity, apiRequest, extension, context, fileUrl, mimeType)
        )
}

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
        ExternalFileProvider.openFile(coreActivity, file, {
            downloadAndOpenFile(coreActivity, apiRequest, extension, context, fileUrl, mimeType)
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
        coreActivity.showLoadingOverlay(null).showError(coreActivity, t) {
            downloadAndOpenFile(coreActivity, apiRequest, extension, context, fileUrl, mimeType)
        }
    }
}
