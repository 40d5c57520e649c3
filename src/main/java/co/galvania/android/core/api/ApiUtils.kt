package co.galvania.android.core.api

import co.novemberfive.android.serviceprovider.core.ServiceProvider
import co.novemberfive.android.serviceprovider.core.logging.LoggingService
import co.galvania.android.core.api.apiexception.ApiException

import io.reactivex.Observable
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers

/** The logic every API call goes through: runs on the io scheduler, failures logged and turned into ApiExceptions. */
object ApiUtils {

    fun <T> addApiLogic(observable: Observable<T>, apiName: String): Observable<T> =
        observable
            .subscribeOn(Schedulers.io())
            .onErrorResumeNext(Function<Throwable, Observable<T>> {
                ServiceProvider.get(LoggingService::class.java).log(this, "$apiName failed: ${it.message}")
                Observable.error(ApiException.fromThrowable(it))
            })

    /** Emits every page: while [nextUrl] gives a non-blank URL for a page, [fetchNext] fetches the following one. */
    fun <T> addApiLogic(
        observable: Observable<T>,
        apiName: String,
        nextUrl: Function<T, String>,
        fetchNext: Function<String, Observable<T>>
    ): Observable<T> =
        addApiLogic(observable, apiName).concatMap { page ->
            val next: String? = nextUrl.apply(page)
            if (next.isNullOrBlank()) {
                Observable.just(page)
            } else {
                Observable.just(page).concatWith(addApiLogic(fetchNext.apply(next), apiName, nextUrl, fetchNext))
            }
        }
}
