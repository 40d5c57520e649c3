/*
 * Tests UserProvider: storing and restoring the session, migrating legacy preferences, syncing the
 * user from the server, looking up other users, the profile form and picture, and logout. Before
 * each test a Recorder is registered as a lifecycle listener. A koin module with override = true
 * also makes it the EventHubManager, so one list captures the lifecycle callbacks in order and
 * another the events sent. newProvider builds a second provider on the same koin dependencies to
 * check what survives a restart. secure() opens the storage that the login time is read from, so
 * tests can check or back-date it.
 */
package com.obravia.android.spencer.core.user

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri

import co.novemberfive.android.serviceprovider.core.ServiceProvider
import co.novemberfive.android.serviceprovider.core.crashlogging.CrashLoggingService
import co.novemberfive.android.spencer.core.R
import co.novemberfive.android.utils.crypto.SHA1
import co.galvania.android.authentication.data.spencerstorage.SpencerSecureStorage
import co.galvania.android.core.api.apiexception.ApiException
import co.galvania.android.core.app.CoreActivity
import co.galvania.android.core.authentication.Authenticator
import co.galvania.android.core.authentication.redirecthandlers.LogoutResponseHandler
import co.galvania.android.core.coreabstractions.StateAwareInstance
import co.galvania.android.core.detail.DetailActivity
import co.galvania.android.core.feed.FeedService
import co.galvania.android.core.forms.api.ApiFormMethod
import co.galvania.android.core.measurements.EventHubManager
import co.galvania.android.core.module.lifecycle.LifeCycleManager
import co.galvania.android.core.profile.DefaultSiteCard
import co.galvania.android.core.storage.UserSettings

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.obravia.android.spencer.core.bus.GlobalBus
import com.obravia.android.spencer.core.bus.events.SessionExpiredEvent
import com.obravia.android.spencer.core.config.SpencerConfig
import com.obravia.android.spencer.core.language.LocaleManager
import com.obravia.android.spencer.core.navigation.route.Route
import com.obravia.android.spencer.core.navigation.route.RouteOptions
import com.obravia.android.spencer.core.user.data.SpencerUser
import com.squareup.otto.Subscribe

import java.io.ByteArrayInputStream
import java.util.Base64
import javax.imageio.ImageIO

import okhttp3.OkHttpClient
import okhttp3.Request

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

import testsupport.AppTest

class UserProviderTest : AppTest() {

    /**
     * events holds callback names such as "login:true". sent holds "entity/event/reason" strings.
     */
    class Recorder : StateAwareInstance(), EventHubManager {
        val events = mutableListOf<String>()
        val sent = mutableListOf<String>()
        override fun onLogin(isNewUser: Boolean) { events += "login:$isNewUser" }
        override fun onLogout() { events += "logout" }
        override fun onUserInfoReceived(user: SpencerUser) { events += "user" }
        override fun onSessionExpired() { events += "expired" }
        /**
         * An Otto handler that receives only while registered on GlobalBus, which the simpleLogout
         * test does around its call.
         */
        @Subscribe fun on(event: SessionExpiredEvent) { events += "bus" }
        override fun sendEvent(context: Context, entity: String, eventName: String, data: Map<String, Any>?) {
            // Only the "reason" entry of data is kept. A null data map or a missing reason writes
            // "null" as the last part.
            sent += "$entity/$eventName/${data?.get("reason")}"
        }
    }

    /**
     * JUnit creates a new test instance per test method, so each test starts with empty lists.
     */
    private val rec = Recorder()

    @Before
    fun listen() {
        LifeCycleManager.ContextAware.registerListener(rec)
        // override = true replaces the existing EventHubManager binding, so events sent by the
        // code under test land in rec.sent.
        loadKoinModules(module(override = true) { single<EventHubManager> { rec } })
    }

    private fun newProvider() = UserProvider(app, koin(), koin(), koin(), koin(), koin(), koin(), koin())

    /**
     * Opens the storage named PREFS with the legacy shared preferences of the same name attached.
     */
    private fun secure() = SpencerSecureStorage.init(app, PREFS)
        .withLegacy(SpencerSecureStorage.legacy(app.getSharedPreferences(PREFS, Context.MODE_PRIVATE), koin()))

    @Test
    fun loginStoresSessionAndTellsWhetherTheUserIsNew() {
        val up = logIn("user-1", "service-1")
        assertEquals("user-1", up.uuid)
        assertEquals("service-1", up.user.service_uuid)
        assertEquals(koin<LocaleManager>().currentLocale(app).language, up.lastLanguage)
        assertTrue(up.isLoggedIn)
        // The stored login time lies within the last 300 000 ms, five minutes.
        assertTrue(secure().getLong("LOGING_DATE_AND_TIME", 0) > System.currentTimeMillis() - 300_000)
        // Moving it back one hour makes sessionLength 3 600 000 ms, give or take 1 000.
        secure().edit().putLong("LOGING_DATE_AND_TIME", System.currentTimeMillis() - 3_600_000).commit()
        assertEquals(3_600_000f, up.sessionLength, 1_000f)
        // Logging user-1 in again adds only login:false, with no user event. User-2 then adds user
        // and login:true.
        logIn("user-1", "service-1")
        logIn("user-2", "service-2")
        assertEquals(listOf("user", "login:true", "login:false", "user", "login:true"), rec.events)

        // A fresh provider reads the uuid, user and language back from storage.
        val restarted = newProvider()
        assertEquals("user-2", restarted.uuid)
        assertEquals(up.user, restarted.user)
        assertEquals(up.lastLanguage, restarted.lastLanguage)
        assertTrue(restarted.isLoggedIn)
    }

    @Test
    fun restartTakesAlongLegacyPrefsAndNeedsAllFourForLogin() {
        val legacy = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The legacy login time is a Float, which keeps 24 significant bits. Millis above 2^40
        // therefore round to steps of 131 072 ms, hence the 300 000 tolerance below.
        legacy.edit().putString("UUID", "user-3").putString("LANGUAGE", "fr")
            .putFloat("LOGING_DATE_AND_TIME", (System.currentTimeMillis() - 3_600_000).toFloat()).commit()
        // Even with an access token set, uuid, language and login time are not enough: the missing
        // user info keeps isLoggedIn false.
        koin<Authenticator>().accessToken = "token"
        var up = newProvider()
        assertEquals("user-3", up.uuid)
        assertFalse(up.isLoggedIn)
        assertEquals(3_600_000f, up.sessionLength, 300_000f)

        // Adding userinfo_json completes the set. The next provider moves everything over, leaves
        // the legacy file empty and stores no value in the _secure file that contains user-3 as
        // text.
        legacy.edit().putString("userinfo_json", """{"spencer_uuid":"user-3","service_uuid":"service-3"}""").commit()
        up = newProvider()
        assertEquals("service-3", up.user.service_uuid)
        assertEquals("fr", up.lastLanguage)
        assertTrue(up.isLoggedIn)
        assertTrue(legacy.all.isEmpty())
        assertFalse(app.getSharedPreferences(PREFS + "_secure", 0).all.values.any { "user-3" in it.toString() })

        // The new language survives a restart. Without an access token the provider is no longer
        // logged in.
        up.lastLanguage = "nl"
        koin<Authenticator>().accessToken = null
        up = newProvider()
        assertEquals("nl", up.lastLanguage)
        assertFalse(up.isLoggedIn)
    }

    @Test
    fun syncShowsTheDefaultSiteCardOnceAndSaveUserTellsOnlyChanges() {
        val up = logIn("user-4", "service-4")
        val feed = koin<FeedService>()
        fun cards() = feed.getAllCards(DefaultSiteCard::class.java, DefaultSiteCard.CARD_TYPE).size
        val user = server.users["user-4"]!!
        // While the server user has a defaultsite link, sync shows no DefaultSiteCard.
        user.add("defaultsite", JsonObject().apply { addProperty("href", "${server.baseUrl}/api/sites/1") })
        rec.events.clear()
        // sync emits true and records one user event.
        assertTrue(up.sync().blockingFirst())
        assertEquals(0, cards())
        assertEquals(listOf("user"), rec.events)

        // Without a default site, the first sync adds one card and the next removes it. That
        // second sync records no user event because the user did not change.
        user.remove("defaultsite")
        up.sync().blockingFirst()
        assertEquals(1, cards())
        up.sync().blockingFirst()
        assertEquals(0, cards())
        assertEquals(listOf("user", "user"), rec.events)

        // With canUpdateDefaultSite off, clearing SHOW_DEFAULT_SITE_CARD still brings no card
        // back.
        koin<SpencerConfig>().app.profile.canUpdateDefaultSite = false
        koin<UserSettings>().setHasDone("SHOW_DEFAULT_SITE_CARD", false)
        up.sync().blockingFirst()
        assertEquals(0, cards())
        // The crash-logging user id is the SHA1 of the config's userSalt followed by the service
        // uuid, not the raw id.
        assertEquals(SHA1.sha1(koin<SpencerConfig>().analytics.userSalt + "service-4"),
            ServiceProvider.get(CrashLoggingService::class.java).userId)
    }

    @Test
    fun lookupsFetchOtherUsersAndLeaveTheSession() {
        val up = logIn("user-5", "service-5")
        server.users["user-6"] = JsonObject().apply { addProperty("service_uuid", "service-6") }
        // Lookups by uuid and by absolute URL both return user-6, and the session user stays
        // service-5.
        assertEquals("service-6", up.getUserInfoForUuid("user-6").blockingFirst().service_uuid)
        assertEquals("service-6", up.getUserInfoForAbsoluteUrl("${server.baseUrl}/api/users/user-6").blockingFirst().service_uuid)
        assertEquals("service-5", up.user.service_uuid)
        // An unknown uuid surfaces as an ApiException with 404.
        up.getUserInfoForUuid("nobody").test().await().assertError { it is ApiException && it.httpStatusCode == 404 }
    }

    @Test
    fun profileFormAndPicture() {
        val up = logIn("user-7")
        server.profileForms["user-7"] = JsonParser.parseString(
            """{"properties":{"first_name":"Ann"},"elements":[{"name":"first_name"}]}""").asJsonObject
        // The title and submit label come from string resources. The form is a PUT to the API base
        // URL plus /api/users/ plus the uuid.
        val form = up.profileForm.blockingFirst()
        assertEquals(app.getString(R.string.core_profile_edit_title), form.title)
        assertEquals(app.getString(R.string.core_general_submit), form.submitTitle)
        assertEquals(listOf(mapOf("name" to "first_name")), form.elements)
        assertEquals("Ann", form.properties!!["first_name"])
        assertEquals(ApiFormMethod.PUT, form.method)
        assertEquals(koin<SpencerConfig>().api.baseUrl + "/api/users/user-7", form.url)

        // sizes from optimizeFileSizeForUpload's comment (5 MB limit)
        for ((source, expected) in listOf(4000 to 2000 to (1431 to 715), 500 to 500 to (1144 to 1144))) {
            // 4000x2000 comes back as 1431x715, keeping the 2:1 ratio. 500x500 is scaled up to
            // 1144x1144.
            val bitmap = Bitmap.createBitmap(source.first, source.second, Bitmap.Config.ARGB_8888)
            assertEquals("service-1", up.postProfilePicForUser("user-7", bitmap).blockingFirst().service_uuid)
            val media = server.profilePictures["user-7"]!!
            // The upload is a data URI: the JPEG prefix followed by Base64.
            assertTrue(media.startsWith(JPEG_PREFIX))
            val data = Base64.getDecoder().decode(media.removePrefix(JPEG_PREFIX))
            assertEquals(listOf<Byte>(-1, -39), data.takeLast(2)) // the JPEG's end marker came through
            val jpeg = ImageIO.read(ByteArrayInputStream(data))
            assertEquals(expected, jpeg.width to jpeg.height)
        }

        // removeProfilePic emits the raw response, here 204, and the server drops the picture.
        assertEquals(204, up.removeProfilePic().blockingFirst().code())
        assertFalse("user-7" in server.profilePictures)
    }

    @Test
    fun fullLogoutGoesThroughTheServerAndClearsTheSession() {
        val up = logIn("user-8")
        rec.events.clear()
        // fullLogout opens the configured logout page as a started activity. The page URL is
        // compared with its query removed.
        val result = up.fullLogout(LogoutReason.UserRequest).test()
        val page = shadowOf(app).nextStartedActivity.data!!
        assertEquals(koin<SpencerConfig>().auth.logoutUrl, page.buildUpon().clearQuery().toString())
        // A second fullLogout while the first is pending emits true, and the session stays until
        // the server round trip ends.
        assertTrue(up.fullLogout(LogoutReason.UserRequest).blockingGet())
        assertTrue(up.isLoggedIn)

        // The logout page redirects to the app's own logout address, which resolves to LogoutResponseHandler.
        val location = OkHttpClient.Builder().followRedirects(false).build()
            .newCall(Request.Builder().url(page.toString()).build()).execute().header("Location")
        // The Location header from the logout page is sent back as a VIEW intent.
        val back = Intent(Intent.ACTION_VIEW, Uri.parse(location))
        assertEquals(LogoutResponseHandler::class.java.name, app.packageManager.resolveActivity(back, 0)!!.activityInfo.name)
        // Running LogoutResponseHandler through its lifecycle completes the pending logout. Only
        // after that does the first result emit true and the session get cleared, also for a new
        // provider.
        val handler = Robolectric.buildActivity(LogoutResponseHandler::class.java, back).setup()
        idle()
        handler.pause().stop().destroy()
        result.assertValue(true)
        assertEquals(listOf("user/logout/UserRequest"), rec.sent)
        assertEquals(listOf("logout"), rec.events)
        assertFalse(up.isLoggedIn)
        assertEquals("", up.uuid)
        assertEquals(SpencerUser.EMPTY, up.user)
        assertNull(koin<Authenticator>().accessToken)
        assertEquals("", newProvider().uuid)
    }

    @Test
    fun pendingLogoutCompletesOnForeground() {
        val up = logIn("user-9")
        // A foreground event before logout changes nothing. After fullLogout with ConfigChanged,
        // the next foreground finishes the logout without LogoutResponseHandler running.
        app.lifeCycleManager.fireForeground()
        assertTrue(up.isLoggedIn)
        up.fullLogout(LogoutReason.ConfigChanged).subscribe()
        app.lifeCycleManager.fireForeground()
        assertFalse(up.isLoggedIn)
        assertEquals("logout", rec.events.last())
    }

    @Test
    fun simpleLogoutClearsAtOnceAndPostsSessionExpired() {
        val up = logIn("user-10")
        // DetailActivity is the current screen, and the registered route records which activity
        // opened it.
        val screen = Robolectric.buildActivity(DetailActivity::class.java).setup().get()
        val expiredScreen = SessionExpiredDestination().also { app.routeManager.register(it) }
        rec.events.clear()
        // Registers rec only around the call, so it gets the SessionExpiredEvent posted there.
        // finally unregisters even if the call throws, so later tests deliver nothing to rec.
        GlobalBus.getInstance().register(rec)
        try {
            up.simpleLogout(LogoutReason.FailedTokenRefresh)
        } finally {
            GlobalBus.getInstance().unregister(rec)
        }
        assertFalse(up.isLoggedIn)
        // The order is logout, then onSessionExpired, then the bus event. No activity is started,
        // and the session_expired route was opened from screen.
        assertEquals(listOf("logout", "expired", "bus"), rec.events)
        assertEquals(listOf("user/logout/FailedTokenRefresh"), rec.sent)
        assertNull(shadowOf(app).nextStartedActivity)
        assertSame(screen, expiredScreen.from)
    }

    /**
     * Registered with routeManager by the simpleLogout test. It saves options.coreActivity so the
     * test can see which screen the route was opened from.
     */
    class SessionExpiredDestination {
        var from: CoreActivity? = null

        @Route("core/onboarding/session_expired")
        fun open(options: RouteOptions): Boolean {
            from = options.coreActivity
            return true
        }
    }

    companion object {
        /**
         * The name serves both the legacy SharedPreferences and the secure storage. The migrated
         * values are checked in the file with "_secure" appended.
         */
        private const val PREFS = "PREFS_USER_INFO"
        private const val JPEG_PREFIX = "data:image/jpeg;base64,"
    }
}
