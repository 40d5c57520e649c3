/*
 * Declares the push operations: reading the stored registration state, turning an FCM token into
 * an endpoint ARN, registering that ARN with the backend and switching category subscriptions on
 * or off.
 */
package com.obravia.android.spencer.core.push

import android.content.SharedPreferences
import com.obravia.android.spencer.core.push.api.request.PushRegisterBody
import com.obravia.android.spencer.core.push.model.PushCategory
import com.obravia.android.spencer.core.push.model.PushSubscription
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import retrofit2.Response

/** Push registration (FCM token, SNS endpoint, backend) and category subscriptions. */
interface IPushService {
    fun pushSharedPrefs(): SharedPreferences
    /**
     * Two stored forms of the endpoint ARN are exposed: a Base64-encoded one and a plain one.
     */
    fun savedBase64EncodedArn(): String?
    fun savedEndpointARN(): String?
    fun fetchCategoriesWithoutState(): Observable<PushCategory>
    fun fetchPushSubscriptions(): Observable<PushSubscription>
    fun onTokenRefresh()
    /**
     * Emits the whole list once, whereas fetchCategoriesWithoutState's Observable type lets it
     * emit categories one at a time.
     */
    fun fetchCategories(): Single<List<PushCategory>>
    /**
     * attempt defaults to 0, so a first call need not pass it.
     */
    fun generateArn(gcmToken: String, attempt: Int = 0): Observable<String>
    fun lastSubmittedPushConfig(): PushRegisterBody?
    fun requestRegister(): Observable<PushRegisterBody>
    fun updateToken(): Completable
    /**
     * Emits the raw Retrofit Response, so the caller judges success from the HTTP status.
     */
    fun updateNotification(pushCategory: PushCategory, enableState: Boolean): Observable<Response<Void>>
    fun saveEndpointARN(arn: String?)
    fun saveLastSubmittedPushConfig(body: PushRegisterBody)
    fun cleanup()
}
