/*
 * Registers this device for push notifications through SNS and the app backend, and reads and
 * toggles topic subscriptions. An FCM token goes into generateArn, which yields an SNS endpoint
 * ARN kept in private shared preferences. requestRegister then syncs that ARN, the user uuid and
 * the locale language tag with the backend, and it stores the last submitted body so that an
 * unchanged config is skipped. The saved ARN is state shared by most methods: updateToken and
 * updateNotification need it, and a 404 while fetching subscriptions clears it. fetchCategories
 * merges the topic list with the subscriptions to mark which categories are enabled.
 */
package com.obravia.android.spencer.core.push

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64

import co.novemberfive.android.serviceprovider.core.ServiceProvider
import co.novemberfive.android.serviceprovider.core.logging.LoggingService
import co.galvania.android.core.api.ApiUtils
import co.galvania.android.core.api.apiexception.ApiException
import co.galvania.android.core.push.SnsPushService
import co.galvania.android.core.rx.toObservable

import com.amazonaws.services.sns.model.InvalidParameterException
import com.obravia.android.spencer.core.language.LocaleManager
import com.obravia.android.spencer.core.push.api.IPushApiService
import com.obravia.android.spencer.core.push.api.request.PushRegisterBody
import com.obravia.android.spencer.core.push.api.request.PushSubscribeBody
import com.obravia.android.spencer.core.push.api.response.PushApiSubscriptionResponse
import com.obravia.android.spencer.core.push.api.response.PushApiTopicsResponse
import com.obravia.android.spencer.core.push.firebase.FCMTokenManager
import com.obravia.android.spencer.core.push.model.PushCategory
import com.obravia.android.spencer.core.push.model.PushSubscription
import com.obravia.android.spencer.core.user.UserProvider
import com.obravia.android.spencer.core.utils.GsonParser
import com.google.firebase.iid.FirebaseInstanceId

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Function

import retrofit2.Response

import java.util.regex.Pattern

/**
 * applicationId is sent with every backend call, and userProvider.uuid identifies the user both to
 * SNS and in register bodies.
 */
class PushService(
    private val context: Context,
    private val userProvider: UserProvider,
    private val pushApiService: IPushApiService,
    private val applicationId: String,
    private val snsPushService: SnsPushService,
    private val localeManager: LocaleManager
) : IPushService {
    /**
     * Each call opens the same preferences file by name; saveLastSubmittedPushConfig and cleanup
     * open it directly under that same name.
     */
    override fun pushSharedPrefs(): SharedPreferences {
        return context.getSharedPreferences(KEY_NAME_PREFS, Context.MODE_PRIVATE)
    }

    /**
     * NO_WRAP keeps the encoded ARN on a single line before it is passed to the backend calls;
     * this returns null when no ARN is saved.
     */
    override fun savedBase64EncodedArn(): String? {
        return savedEndpointARN()?.let { Base64.encodeToString(it.toByteArray(), Base64.NO_WRAP) }
    }

    override fun savedEndpointARN(): String? {
        return pushSharedPrefs().getString(KEY_ENDPOINT_ARN, null)
    }

    /**
     * addApiLogic gets the response's next link and a loader for that absolute URL, so later pages
     * of topics are fetched the same way. Every category starts disabled, and fetchCategories
     * fills in the real state.
     */
    override fun fetchCategoriesWithoutState(): Observable<PushCategory> {
        return ApiUtils.addApiLogic(pushApiService.fetchTopics(applicationId), "get_topics",
            Function<PushApiTopicsResponse, String> { it.next },
            Function<String, Observable<PushApiTopicsResponse>> { s ->
                ApiUtils.addApiLogic(pushApiService.fetchTopicsAbsoluteUrl(s), "get_topics")
            })
            .flatMap { Observable.fromIterable(it.topics) }
            .map { category -> PushCategory(category.name, category.description, false, category.canBeToggled) }
    }

    /**
     * Subscriptions are looked up by the user's spencer_uuid and page through next links the same
     * way the topics do.
     */
    override fun fetchPushSubscriptions(): Observable<PushSubscription> {
        return ApiUtils.addApiLogic(pushApiService.fetchSubscriptions(userProvider.user.spencer_uuid,
            applicationId), "get_subscriptions",
            Function<PushApiSubscriptionResponse, String> { it.next },
            Function<String, Observable<PushApiSubscriptionResponse>> { s ->
                ApiUtils.addApiLogic(pushApiService.fetchSubscriptionsAbsoluteUrl(s), "get_subscriptions")
            })
            .flatMap { Observable.fromIterable(it.subscriptions) }
            .onErrorResumeNext(Function<Throwable, Observable<PushSubscription>> {
                // A 404 with a saved ARN clears it and fetches again; other errors reach the
                // subscriber unchanged.
                if (ApiException.fromThrowable(it).httpStatusCode == 404 && savedEndpointARN() != null) {
                    // Drop the saved ARN and try again, once: a second 404 reaches the subscriber.
                    saveEndpointARN(null)
                    fetchPushSubscriptions()
                } else {
                    Observable.error(it)
                }
            })
    }

    /**
     * The subscription is not kept, so this is fire-and-forget; a missing saved ARN makes
     * updateToken fail, and that error is only logged.
     */
    override fun onTokenRefresh() {
        updateToken().subscribe(
            {
                ServiceProvider.get(LoggingService::class.java).log(this, "Firebase token refreshed, updating sns")
            },
            {
                ServiceProvider.get(LoggingService::class.java).log(this, it)
            }
        )
    }

    /**
     * zip waits for both lists and fails if either fails. A category is enabled when any
     * subscription's topic equals its name; for example, categories [news, promo] with
     * subscriptions [news] give news=true and promo=false.
     */
    override fun fetchCategories(): Single<List<PushCategory>> {
        return Single.zip(
            fetchCategoriesWithoutState().toList(),
            fetchPushSubscriptions().toList(),
            BiFunction<List<PushCategory>, List<PushSubscription>, List<PushCategory>> { categories, subscriptions ->
                categories.map { category ->
                    category.copy(enabled = subscriptions.any { it.topic == category.name })
                }
            }
        )
    }

    /**
     * Only attempts 0 and 1 do work. For example, at attempt 0 with no saved ARN, a create that
     * fails with an "already exists" message saves the quoted ARN; attempt 1 then finds that saved
     * ARN and verifies it instead of creating a new one.
     */
    override fun generateArn(gcmToken: String, attempt: Int): Observable<String> {
        if (attempt < GENERATE_ARN_MAX_ATTEMPTS) {
            val savedEndpointArn = savedEndpointARN()
            val retrieveNewArn = if (savedEndpointArn == null) {
                snsPushService.createPlatformEndpoint(userProvider.uuid, gcmToken)
                    .map { endpointResponse -> endpointResponse.endpointArn }
                    .onErrorResumeNext(Function<Throwable, Observable<String>> { throwable ->
                        // sns already has an endpoint for this token: reuse its ARN
                        if (throwable is InvalidParameterException) {
                            // Group 1 captures the ARN named in the SNS error text; if the message
                            // does not match, nothing is saved and the retry tries to create
                            // again.
                            val matcher = Pattern.compile(".*Endpoint (arn:aws:sns[^ ]+) already exists with the same Token.*").matcher(
                                throwable.message)
                            if (matcher.matches()) {
                                matcher.group(1)?.let { saveEndpointARN(it) }
                            }
                        } else {
                            // unknown failure: reset preferences associated with sns
                            cleanup()
                        }
                        // Both error branches retry with attempt + 1; a second failure reaches
                        // attempt 2, which emits no ARN.
                        generateArn(gcmToken, attempt + 1)
                    })
            } else {
                // A saved ARN is reused without creating an endpoint, but it is still checked
                // below.
                Observable.just(savedEndpointArn)
            }

            // getEndpointAttributes checks that the ARN still exists on SNS; any error below falls
            // through to creating a new endpoint, whose ARN is then saved.
            return retrieveNewArn.flatMap { savedEndpointARN ->
                snsPushService.getEndpointAttributes(savedEndpointARN).map { savedEndpointARN }
            }
                // Saved first, since the update below targets the saved ARN.
                .doOnNext { saveEndpointARN(it) }
                .flatMap { arn ->
                    snsPushService.updateEndpointAttributes(userProvider.uuid, gcmToken).map { arn }
                }
                .onErrorResumeNext(Function<Throwable, Observable<String>> { t ->
                    ServiceProvider.get(LoggingService::class.java).log(this, t)
                    // Errors from this fallback create are not caught here and go to the
                    // subscriber.
                    snsPushService.createPlatformEndpoint(userProvider.uuid, gcmToken).map { it.endpointArn }
                        .doOnNext { saveEndpointARN(it) }
                })
        } else {
            // Completing without a value means requestRegister's later steps never run and nothing
            // is registered.
            return Observable.empty()
        }
    }

    /**
     * Reads back the JSON written by saveLastSubmittedPushConfig; requestRegister compares the
     * result by equality with the current body.
     */
    override fun lastSubmittedPushConfig(): PushRegisterBody? {
        val jsonConfig = pushSharedPrefs().getString(KEY_LAST_PUSH_CONFIG, "")
        return GsonParser.singleton.parseFromJsonString(jsonConfig, PushRegisterBody::class.java)
    }

    /**
     * Emits the body the backend accepted, or completes empty when nothing needed to be sent or a
     * non-404/500 error was logged.
     */
    override fun requestRegister(): Observable<PushRegisterBody> {
        // user isn't logged in
        if (!userProvider.isLoggedIn) return Observable.error(Exception("User isn't logged in, can't register for pushes"))

        val savedEndpointArn = savedEndpointARN()

        // user is already registered, skip if nothing changed since the last submitted config
        if (savedEndpointArn != null) {
            // The skip check only applies when an ARN is already saved; without one, registration
            // always goes through token and ARN generation.
            val currentBody = PushRegisterBody(arn = savedEndpointArn,
                                               spencerUuid = userProvider.uuid,
                                               language = localeManager.fetchPreferredLocale().toLanguageTag())
            val lastSubmittedConfig = lastSubmittedPushConfig()

            if (lastSubmittedConfig != null && currentBody == lastSubmittedConfig) {
                ServiceProvider.get(LoggingService::class.java).log(this, "Don't update push config, nothing changed.")
                return Observable.just(lastSubmittedConfig)
            }
        }

        // postBody is captured by the lambdas below; it is replaced at the map that sets the real
        // ARN, and later steps read that updated value.
        var postBody = PushRegisterBody(arn = "", spencerUuid = userProvider.uuid, language = localeManager.fetchPreferredLocale().toLanguageTag())
        return FirebaseInstanceId.getInstance().instanceId.toObservable()
            .map { instanceResult ->
                if (instanceResult.token.isEmpty()) {
                    // An empty FCM token stops the chain here; the error then reaches the
                    // onErrorResumeNext below.
                    throw Exception("No FCM Token, can't register for pushes")
                }
                instanceResult.token
            }
            .flatMap { generateArn(it) }
            .map {
                postBody = PushRegisterBody(arn = it, spencerUuid = userProvider.uuid, language = localeManager.fetchPreferredLocale().toLanguageTag())
                postBody
            }
            .flatMap { pushRegisterBody ->
                ApiUtils.addApiLogic(pushApiService.getEndpoint(applicationId,
                    Base64.encodeToString(pushRegisterBody.arn.toByteArray(), Base64.NO_WRAP)),
                    "get_application_endpoint")
            }
            .flatMap {
                // The ARN is not compared because it was the lookup key. When language and uuid
                // already match, nothing is emitted, so saveLastSubmittedPushConfig is not called
                // on this path.
                if (it.language == postBody.language && it.spencerUuid == postBody.spencerUuid) {
                    // Push data is still up to date, nothing to do
                    Observable.empty<PushRegisterBody>()
                } else {
                    ApiUtils.addApiLogic(pushApiService.updateEndpoint(applicationId,
                        Base64.encodeToString(postBody.arn.toByteArray(), Base64.NO_WRAP), postBody),
                        "put_application_endpoint")
                }
            }
            .onErrorResumeNext(Function<Throwable, Observable<PushRegisterBody>> { error ->
                // endpoint not found or backend failure: create the endpoint
                if (error is ApiException && (error.httpStatusCode == 404 || error.httpStatusCode == 500)) {
                    // A 404 or 500 from either the get or the put leads to a POST that creates the
                    // endpoint with the current postBody.
                    ApiUtils.addApiLogic(pushApiService.createEndpoint(applicationId, postBody),
                        "post_application_endpoint")
                } else {
                    // Any other error is logged and swallowed, so the caller sees an empty
                    // completion instead of an error.
                    ServiceProvider.get(LoggingService::class.java).log(this, error)
                    Observable.empty()
                }
            })
            .map {
                // Only bodies returned by the put or post are saved, and they become the baseline
                // for the unchanged-config check.
                saveLastSubmittedPushConfig(it)
                it
            }
    }

    /**
     * Requires a non-blank saved ARN; it fetches the current FCM token and sends it to SNS through
     * updateEndpointAttributes keyed by the user uuid, discarding the emitted values.
     */
    override fun updateToken(): Completable {
        ServiceProvider.get(LoggingService::class.java).log(this, "FCM Token will be refreshed, send to the server and old amazon arn will be removed")
        val savedEndpointARN = savedEndpointARN()

        return if (savedEndpointARN.isNullOrBlank()) {
            Completable.error(IllegalStateException("Saved ARN endpoint not available"))
        } else {
            FCMTokenManager.getToken().flatMapObservable {
                snsPushService.updateEndpointAttributes(userProvider.uuid, it.token)
            }.ignoreElements()
        }
    }

    /**
     * Without a saved ARN this returns empty and makes no request.
     */
    override fun updateNotification(pushCategory: PushCategory, enableState: Boolean): Observable<Response<Void>> {
        return savedBase64EncodedArn()?.let {
            ApiUtils.addApiLogic(pushApiService.putSubscribe(applicationId,
                it,
                pushCategory.name,
                PushSubscribeBody(enableState)), "put_subscriptions")
        } ?: Observable.empty()
    }

    /**
     * On an Android editor, passing null removes the key, so savedEndpointARN then returns null
     * and generateArn creates a new endpoint.
     */
    override fun saveEndpointARN(arn: String?) {
        pushSharedPrefs().edit().putString(KEY_ENDPOINT_ARN, arn).apply()
    }

    override fun saveLastSubmittedPushConfig(body: PushRegisterBody) {
        context.getSharedPreferences(KEY_NAME_PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_LAST_PUSH_CONFIG, GsonParser.singleton.GsonDataToString(body)).apply()
    }

    /**
     * Clears both the ARN and the last submitted config, so the next registration neither reuses
     * an endpoint nor skips as unchanged.
     */
    override fun cleanup() {
        context.getSharedPreferences(KEY_NAME_PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }

    companion object {
        private const val KEY_NAME_PREFS = "core_prefs_push_config"
        private const val KEY_ENDPOINT_ARN = "ENDPOINT_ARN"
        private const val KEY_LAST_PUSH_CONFIG = "LAST_PUSH_CONFIG"

        /**
         * generateArn works while attempt is below this value, so at most two passes run: attempt
         * 0 and attempt 1.
         */
        private const val GENERATE_ARN_MAX_ATTEMPTS = 2
    }
}
