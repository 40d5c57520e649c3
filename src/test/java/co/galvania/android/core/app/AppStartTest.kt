/*
 * Checks app startup and JSON parsing on the test application from AppTest. The first test asserts
 * the module order, the routes the destinations registered, and the services in the Koin graph.
 * The second parses a full and a light news item with the shared GsonParser. It checks dates,
 * embedded values against href links, and nested news.
 */
package co.galvania.android.core.app

import co.galvania.android.core.api.data.HrefLink
import co.galvania.android.core.feed.FeedService
import co.galvania.android.core.measurements.EventHubManager
import co.galvania.android.core.media.Media
import co.galvania.android.news.api.responsemodel.NewsItemApiLightResponse
import co.galvania.android.news.api.responsemodel.NewsItemApiResponse
import co.galvania.android.news.api.responsemodel.NewsTopicApiResponse

import com.obravia.android.spencer.core.navigation.RouteManager
import com.obravia.android.spencer.core.push.IPushService
import com.obravia.android.spencer.core.user.UserProvider
import com.obravia.android.spencer.core.utils.GsonParser

import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

import testsupport.AppTest

class AppStartTest : AppTest() {

    @Test
    fun startBuildsModulesRoutesAndGraph() {
        // The exact order is asserted, so adding or reordering a module changes this list.
        assertEquals(
            listOf("module_delhaizemyday", "module_timetracking", "module_total_sos", "module_chat", "module_extension_framework"),
            app.modules.map { it.getModuleName() }
        )
        // containsAll only requires these keys; extra registered routes do not fail the test.
        assertTrue(app.routeManager.routes.containsAll(listOf(
            "module_delhaizemyday/overview", "module_delhaizemyday/urgent_overview", "module_delhaizemyday/detail",
            "module_timetracking/overview", "module_total_sos/overview", "module_chat/detail"
        )))
        // chat is enabled in the config: its onModuleEnabled installs the user-detail FAB plugin
        assertNotNull(koin<UserProvider>().userDetailsFabPlugin)
        // assertSame: Koin must return the very RouteManager the app holds, not a new one.
        assertSame(app.routeManager, koin<RouteManager>())
        assertNotNull(koin<IPushService>())
        assertNotNull(koin<EventHubManager>())
        assertNotNull(koin<FeedService>())
    }

    @Test
    fun newsJsonParsesWithDatesAndHateoasProxies() {
        // The light item is dated with a +01:00 offset and gives one media only as an href link.
        val light = """{"id":2,"is_public":true,"published_at":"2021-03-04T10:15:30.000+01:00","title":"Light",
            "feature_media":{"href":"https://api/media/2"},"feature_media_square":null,"like_count":1,"comment_count":0,
            "shareable":true,"is_likeable":true,"show_author":false,"commenting_type":"none","source_type_name":"rss"}"""
        // In the full item, feature_media is embedded, feature_media_square and attachments are
        // links, and news embeds the light item.
        val full = """{"id":1,"activity_id":"a1","is_public":false,"published_at":"2021-05-06T07:08:09Z","title":"Full",
            "feature_media":{"name":"a.jpg","signed_url":"https://blob/a.jpg","mime_type":"image/jpeg"},
            "feature_media_square":{"href":"https://api/media/1"},"attachments":[{"href":"https://api/files/1"}],
            "topics":[{"id":3,"name":"HR"}],"like_count":5,"comment_count":2,"shareable":true,"is_likeable":true,
            "show_author":true,"commenting_type":"internal","source_type_name":"spencer",
            "surveys":[{"href":"https://api/surveys/1"}],"news":[$light]}"""
        val parser = GsonParser.singleton

        val item = parser.parseFromJsonString(full, NewsItemApiResponse::class.java)!!
        // Z means UTC, so the expected instant is 07:08:09 UTC.
        assertEquals(DateTime(2021, 5, 6, 7, 8, 9, DateTimeZone.UTC).millis, item.published_at.millis)
        // An embedded object fills value and leaves link null; an href object does the reverse, as
        // the next lines check.
        assertEquals(Media("a.jpg", "https://blob/a.jpg", "image/jpeg"), item.feature_media!!.value)
        assertNull(item.feature_media!!.link)
        assertEquals(HrefLink("https://api/media/1"), item.feature_media_square!!.link)
        assertNull(item.feature_media_square!!.value)
        assertEquals(HrefLink("https://api/files/1"), item.attachments!![0].link)
        assertEquals(NewsTopicApiResponse(3, "HR"), item.topics[0].value)
        assertEquals(listOf(HrefLink("https://api/surveys/1")), item.surveys)
        assertEquals(5, item.like_count)

        val lightItem = parser.parseFromJsonString(light, NewsItemApiLightResponse::class.java)!!
        // 10:15:30 at +01:00 is 09:15:30 UTC; comparing millis compares instants, so the offset
        // does not matter.
        assertEquals(DateTime(2021, 3, 4, 9, 15, 30, DateTimeZone.UTC).millis, lightItem.published_at.millis)
        assertEquals(HrefLink("https://api/media/2"), lightItem.feature_media!!.link)
        // A JSON null gives a null field, not an empty proxy.
        assertNull(lightItem.feature_media_square)
        assertEquals("Light", item.news!![0].value!!.title)
        // DateTime equality also compares the zone; both values come from the same string, so they
        // match.
        assertEquals(lightItem.published_at, item.news!![0].value!!.published_at)
    }
}
