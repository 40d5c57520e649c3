/*
 * Chooses a pair of string resources from the kind of Throwable and returns them resolved,
 * together with the error icon and the Throwable.
 */
package co.galvania.android.core.error.view

import android.content.Context

import androidx.annotation.DrawableRes

import co.novemberfive.android.spencer.core.R
import co.galvania.android.core.api.apiexception.ApiException

import java.io.IOException

/** Maps a Throwable to the texts and image shown to the user. */
object ErrorResolver {

    class Error(val title: String?, val body: String?, @DrawableRes val img: Int, val exception: Throwable?)

    fun resolveError(context: Context, e: Throwable): Error {
        val (title, body) = when {
            // A missing status or an IOException cause counts as no connection. This branch is
            // checked first, so a 503 whose cause is an IOException still gets the connection
            // texts.
            e is ApiException && (e.httpStatusCode == ApiException.NO_STATUS || e.cause is IOException) ->
                R.string.core_error_no_connection_title to R.string.core_error_no_connection_body
            // Any 5xx status, such as 502, gets the server texts. Everything else, including 4xx
            // and non-API errors, gets the general ones.
            e is ApiException && e.httpStatusCode in 500..599 ->
                R.string.core_error_server_title to R.string.core_error_server_body
            else -> R.string.core_error_general_title to R.string.core_error_general_body
        }
        return Error(context.getString(title), context.getString(body), R.drawable.ico_error, e)
    }
}
