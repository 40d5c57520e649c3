/*
 * Tests the push stack against the in-process server, whose topics, endpoints, SNS endpoints and
 * subscriptions the tests seed and inspect. The behaviours covered are category and subscription
 * fetching, endpoint registration and reuse, token refresh, routing of incoming messages, and
 * example payloads. Most tests log in and then use the IPushService from koin. Its saved ARN and
 * last submitted config carry over between calls until cleanup() clears them. Observables are run
 * with blocking calls or with go(), which subscribes, calls idle() and waits up to 20 seconds for
 * the stream to end.
 */
package com.obravia.android.spencer.core.push

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import co.galvania.android.core.api.apiexception.ApiException
import co.galvania.android.core.app.CoreActivity
import co.galvania.android.core.extensions.example
import co.galvania.android.core.module.AbstractModule
import co.galvania.android.core.search.model.SearchRequest
import co.galvania.android.extensionframework.ExtensionFrameworkModule
import co.galvania.android.rn.messaging.ChatModule
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonObject
import com.obravia.android.spencer.core.navigation.SpencerUriBuilder
import com.obravia.android.spencer.core.push.api.IPushApiService
import com.obravia.android.spencer.core.push.firebase.FCMTokenManager
import com.obravia.android.spencer.core.push.firebase.SpencerFirebaseMessagingService
import com.obravia.android.spencer.core.push.model.PushCategory
import com.obravia.android.spencer.core.push.model.PushModel
import com.obravia.android.spencer.core.push.model.PushSubscription
import com.obravia.android.spencer.core.push.model.SpencerSilentDataModel
import com.obravia.android.spencer.core.utils.GsonParser
import io.reactivex.Observable
import io.reactivex.observers.TestObserver
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import retrofit2.Retrofit
import testsupport.AppTest
import java.util.concurrent.TimeUnit

class PushTest : AppTest() {
    /**
     * A getter, so every use asks koin again rather than holding the instance in a field.
     */
    private val push get() = koin<IPushService>()

    /**
     * Subscribes before idling, so work posted to the main thread runs for this subscription.
     * Errors end up in the observer instead of being thrown.
     */
    private fun <T> Observable<T>.go(): TestObserver<T> = test().also { idle(); it.awaitTerminalEvent(20, TimeUnit.SECONDS) }

    /**
     * single() fails unless the token stream emits exactly one value.
     */
    private fun token() = FCMTokenManager.getToken().toObservable().go().values().single().token

    /**
     * Robolectric runs onCreate. Each call gives a fresh service instance.
     */
    private fun service() = Robolectric.buildService(SpencerFirebaseMessagingService::class.java).create().get()

    /**
     * Booleans stay JSON booleans and every other value becomes its string form, so can_be_toggled
     * is a real boolean.
     */
    private fun obj(vararg p: Pair<String, Any>) = JsonObject().apply {
        p.forEach { (k, v) -> if (v is Boolean) addProperty(k, v) else addProperty(k, "$v") }
    }

    @Test
    fun fetchCategoriesPagesFlagsAndUpdateNotification() {
        logIn()
        listOf("a", "b", "c").forEach { server.topics.add(obj("name" to it, "description" to "d$it", "can_be_toggled" to (it != "c"))) }
        server.endpoints["arn-7"] = obj("arn" to "arn-7", "spencerUuid" to "user-1", "language" to "en")
        // The subscription set includes "x", which matches no topic.
        server.subscriptions["arn-7"] = linkedSetOf("x", "a", "c")
        // Categories follow the topic order. The third field is whether the endpoint subscribes to
        // the topic and the fourth mirrors can_be_toggled, so a is (true, true), b is (false,
        // true) and c is (true, false). "x" becomes no category.
        assertEquals(listOf(PushCategory("a", "da", true, true), PushCategory("b", "db", false, true), PushCategory("c", "dc", true, false)),
            push.fetchCategories().blockingGet())
        push.saveEndpointARN("arn-7")
        // Subscribing to b adds it and leaves x in place. Set equality ignores order.
        push.updateNotification(PushCategory("b", null, false, true), true).blockingFirst()
        assertEquals(setOf("x", "a", "b", "c"), server.subscriptions["arn-7"])
        // After cleanup no ARN is saved, so updateNotification completes with no items and sends
        // no request, as the unchanged request count shows.
        push.cleanup()
        val n = server.requests.size
        assertTrue(push.updateNotification(PushCategory("a", null, true, true), false).toList().blockingGet().isEmpty())
        assertEquals(n, server.requests.size)
    }

    @Test
    fun subscriptions404DropsArnAndRefetchesOtherErrorsReachCaller() {
        logIn()
        // A separate MockWebServer lets the test script raw status codes. The koin Retrofit is
        // rebuilt with this base URL, so only p talks to it.
        val mws = MockWebServer()
        val api = koin<Retrofit>().newBuilder().baseUrl(mws.url("/")).build().create(IPushApiService::class.java)
        // Built directly so its API points at mws. The other koin() arguments are resolved from
        // the parameter types they fill.
        val p = PushService(app, koin(), api, "app", koin(), koin())
        p.saveEndpointARN("arn")
        // The first subscription request gets 404 and the second a body. After the 404, the saved
        // ARN is gone and the result holds the second response's topic.
        mws.enqueue(MockResponse().setResponseCode(404))
        mws.enqueue(MockResponse().setBody("""{"subscriptions":[{"topic":"t"}]}"""))
        assertEquals(listOf(PushSubscription("t")), p.fetchPushSubscriptions().toList().blockingGet())
        assertNull(p.savedEndpointARN())
        // With no ARN saved, a 404 is not retried. It reaches the subscriber as an ApiException
        // carrying 404.
        mws.enqueue(MockResponse().setResponseCode(404))
        assertEquals(404, (p.fetchPushSubscriptions().test().apply { await(5, TimeUnit.SECONDS) }.errors().single() as ApiException).httpStatusCode)
        // fetchCategories meets the queued 500s and reports the failure as an ApiException with
        // status 500 instead of swallowing it.
        repeat(2) { mws.enqueue(MockResponse().setResponseCode(500)) }
        assertEquals(500, (p.fetchCategories().test().apply { await() }.errors().single() as ApiException).httpStatusCode)
        mws.shutdown()
    }

    @Test
    fun requestRegisterCreatesSkipsUpdatesAndCleansUp() {
        // Before login, requestRegister ends in an error.
        assertTrue(push.requestRegister().go().errors().isNotEmpty())
        logIn()
        // Deleting the token forces a new FCM token, so the registration below adds exactly one
        // SNS endpoint.
        FCMTokenManager.deleteToken().blockingAwait()
        val sns = server.snsEndpoints.size
        // The single value is the submitted config. Its arn is saved, its SNS endpoint holds the
        // current token, and the server's endpoint record equals the body serialized with the
        // app's Gson.
        val body = push.requestRegister().go().values().single()
        assertEquals(sns + 1, server.snsEndpoints.size)
        assertEquals(token(), server.snsEndpoints[body.arn]!!["Token"])
        assertEquals(push.savedEndpointARN(), body.arn)
        assertEquals("user-1", body.spencerUuid)
        assertEquals(GsonParser.singleton.gson.toJsonTree(body), server.endpoints[body.arn])
        assertEquals(body, push.lastSubmittedPushConfig())
        // Registering again with nothing changed emits the same body and sends no request.
        val n = server.requests.size
        assertEquals(listOf(body), push.requestRegister().go().values())
        assertEquals(n, server.requests.size)
        // Both the server record and the stored last config now say "xx", which differs from the
        // config the app builds. The next register sends body again and restores both.
        server.endpoints[body.arn]!!.addProperty("language", "xx")
        push.saveLastSubmittedPushConfig(body.copy(language = "xx"))
        assertEquals(listOf(body), push.requestRegister().go().values())
        assertEquals(GsonParser.singleton.gson.toJsonTree(body), server.endpoints[body.arn])
        assertEquals(body, push.lastSubmittedPushConfig())
        push.cleanup()
        assertNull(push.savedEndpointARN())
        assertNull(push.lastSubmittedPushConfig())
    }

    @Test
    fun generateArnReusesExistingEndpointAndStopsAfterTwoAttempts() {
        logIn()
        // nanoTime keeps the token unique, so no SNS endpoint made by an earlier test matches it.
        val token = "tok-${System.nanoTime()}"
        val arn = push.generateArn(token).blockingFirst()
        // cleanup forgets the ARN locally. Generating again with the same token finds the existing
        // SNS endpoint, creates none and saves its ARN again.
        push.cleanup()
        val sns = server.snsEndpoints.size
        assertEquals(arn, push.generateArn(token).blockingFirst())
        assertEquals(sns, server.snsEndpoints.size)
        assertEquals(arn, push.savedEndpointARN())
        // An SNS endpoint whose token differs is updated to the token passed in on the next
        // generateArn.
        server.snsEndpoints[arn]!!["Token"] = "stale"
        push.generateArn(token).blockingFirst()
        assertEquals(token, server.snsEndpoints[arn]!!["Token"])
        val n = server.requests.size
        // With the attempt argument at 2, generateArn emits nothing and sends no request.
        assertTrue(push.generateArn(token, 2).toList().blockingGet().isEmpty())
        assertEquals(n, server.requests.size)
    }

    @Test
    fun newTokenUpdatesSnsEndpoint() {
        logIn()
        FCMTokenManager.deleteToken().blockingAwait()
        val arn = push.requestRegister().go().values().single().arn
        val old = token()
        assertEquals(old, server.snsEndpoints[arn]!!["Token"])
        // Deleting the token makes FCM issue a new one. onNewToken's argument is not what gets
        // stored: the endpoint ends up with token(), not "ignored".
        FCMTokenManager.deleteToken().blockingAwait()
        service().onNewToken("ignored")
        idle()
        val new = token()
        assertNotEquals(old, new)
        assertEquals(new, server.snsEndpoints[arn]!!["Token"])
        push.cleanup()
        // After cleanup there is no saved ARN. The IllegalStateException is already there without
        // waiting, so updateToken fails at once.
        assertTrue(push.updateToken().test().errors().single() is IllegalStateException)
    }

    @Test
    fun pushGoesToModuleOfItsCategoryElseNotification() {
        // Of these two messages only the first yields a notification, since single() fails on any
        // other count. The silent config message shows nothing.
        service().onMessageReceived(RemoteMessage::class.example("module_chat/detail", "Hi", "There", extraData = mapOf("type" to "new-message")))
        service().onMessageReceived(RemoteMessage.Builder("s").setData(mapOf("force_config_update" to "true")).build())
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        val n = nm.allNotifications.single()
        assertEquals("Hi", "${n.extras[Notification.EXTRA_TITLE]}")
        assertEquals("There", "${n.extras[Notification.EXTRA_TEXT]}")
        // The notification opens the message URL with ACTION_VIEW. example put the app scheme in
        // front of the bare path.
        val intent = shadowOf(n.contentIntent).savedIntent
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("spencer-generic-envy://module_chat/detail", intent.dataString)

        val got = mutableListOf<PushModel>()
        // A module that claims only category "mine" and records every push it receives.
        val pm = PushManager(app, listOf(object : AbstractModule(app, app.spencerConfig) {
            override fun getSupportedPushCategoryNames() = arrayListOf("mine")
            override fun onPushReceived(push: PushModel) = got.add(push)
            override fun getModuleName() = "m"
            override fun getAnalyticsName() = "m"
            override fun getDisplayName() = null
            override fun getInjectionProviders(appContext: Context) = listOf<Nothing>()
            override fun <T> fetchSearchData(url: String, type: Class<T>) = Observable.empty<T>()
            override fun getLiveSyncObservable() = null
            override fun getSupportedCardTypes() = null
            override fun generateMenuItems(spencerUriBuilder: SpencerUriBuilder) = null
            override fun getInAppDestinations() = listOf<Any>()
            override fun getPermissions() = null
            override fun getSearchComponents() = null
            override fun getSearchDataMapping() = null
            override fun onSearch(act: CoreActivity, query: String, searchRequests: MutableList<SearchRequest>) = null
            override fun getSyncObservable() = null
            override fun generateSettingConfigs() = listOf<Nothing>()
        }))
        // A "mine" message goes to the module and returns true. An "other" message returns false
        // and becomes a notification, raising the count to 2. Only the first reaches got.
        assertTrue(pm.onPushReceived(RemoteMessage::class.example("a", extraData = mapOf("type" to "mine"))))
        assertEquals(false, pm.onPushReceived(RemoteMessage::class.example("b", extraData = mapOf("type" to "other"))))
        assertEquals(listOf("spencer-generic-envy://a"), got.map { it.url })
        assertEquals(2, nm.allNotifications.size)

        // Only lowercase "true" counts: "TRUE" and a missing key both give false, and a null
        // message gives no model, hence null.
        val silent = listOf(mapOf("force_config_update" to "true"), mapOf("force_config_update" to "TRUE"), mapOf())
            .map { SpencerSilentDataModel.fromMessage(RemoteMessage.Builder("s").setData(it).build())?.forceConfigUpdate }
        assertEquals(listOf(true, false, false, null), silent + SpencerSilentDataModel.fromMessage(null)?.forceConfigUpdate)
    }

    @Test
    fun examplePushes() {
        // title and body arguments win over the same keys in the extra pairs, and the bare path
        // gets the scheme prefix.
        assertEquals(mapOf("k" to "v", "url" to "spencer-generic-envy://a/b", "title" to "T", "body" to "D"),
            RemoteMessage::class.example("a/b", "T", "D", false, "k" to "v", "title" to "x").data)
        // A URL that already has a scheme is kept unchanged. rawUri = true keeps even a bare
        // string unchanged.
        assertEquals("x://spencer-generic-envy/a", RemoteMessage::class.example("x://spencer-generic-envy/a").data["url"])
        assertEquals("raw", RemoteMessage::class.example("raw", rawUri = true).data["url"])
        // The default title and body apply and override the "body" in extraData. Key order does
        // not matter to Map equality.
        assertEquals(mapOf("e" to "1", "url" to "spencer-generic-envy://m", "title" to "Test", "body" to "Test description"),
            RemoteMessage::class.example("m", extraData = mapOf("e" to "1", "body" to "x")).data)
        // Each module has exactly one example. The extension framework's url "dashboard" gets no
        // scheme prefix.
        assertEquals(mapOf("type" to "test", "title" to "Test", "body" to "Example Chat Push",
            "url" to "spencer-generic-envy://module_chat/detail?channel=aa4d47f5-b12a-4e08-16b7-97a4ac187608"),
            app.modules.filterIsInstance<ChatModule>().single().getExamplePushNotifications().single().data)
        assertEquals(mapOf("url" to "dashboard", "title" to "Test extension", "body" to "extension blabla"),
            app.modules.filterIsInstance<ExtensionFrameworkModule>().single().getExamplePushNotifications().single().data)
    }
}
