package co.galvania.android.core.api.apiexception

import com.jakewharton.retrofit2.adapter.rxjava2.HttpException

/** A failed API call; [httpStatusCode] is the server's status, or [NO_STATUS] when there was no answer. */
class ApiException(val httpStatusCode: Int, message: String?, cause: Throwable?) : Exception(message, cause) {

    companion object {
        const val NO_STATUS = -1

        @JvmStatic
        fun fromThrowable(t: Throwable): ApiException = when (t) {
            is ApiException -> t
            is HttpException -> ApiException(t.code(), t.message(), t)
            else -> ApiException(NO_STATUS, t.message, t)
        }
    }
}
