/*
 * Drives the event hub manager end to end against the server that AppTest provides. Events passed
 * to sendEvent are queued in the measurements key chain and posted to the hub path with a fetched
 * token as Authorization. A failed post puts the event back in the queue, and a background event
 * flushes the queue. Every manager is made through manager(), which records it so the After hook
 * can log it out and stop its timer. The Before hook clears the server's recorded messages, tokens
 * and requests and resets the hub status, so each test counts from zero.
 */
package co.galvania.android.core.measurements

import co.galvania.android.core.measurements.api.MeasurementsNetworkInterface
import co.galvania.android.core.measurements.model.EventHubData

import com.google.gson.JsonObject
import com.google.gson.JsonParser

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.annotation.ConscryptMode

import java.net.ServerSocket

import testsupport.AppTest

// Conscrypt cannot set up the JDK's TLS that the stand-in event hub uses.
@ConscryptMode(ConscryptMode.Mode.OFF)
class MeasurementsTest : AppTest() {

    /**
     * Every manager a test creates. stopTimers logs each one out after the test, so no timer keeps
     * posting into the next test's counts.
     */
    private val managers = mutableListOf<RESTEventHubManager>()

    /**
     * A new key chain is built on each call. Assertions use it only to read the token and queued
     * batch that the managers stored.
     */
    private fun keyChain() = MeasurementsKeyChain(app, koin())

    /** The app's own manager, or one with another token api over the app's client. */
    private fun manager(api: MeasurementsNetworkInterface? = null) = (api?.let { RESTEventHubManager(keyChain(), koin(), it) }
        ?: koin<EventHubManager>() as RESTEventHubManager).also { managers.add(it) }

    /**
     * Sending and flushing finish after sendEvent returns, so checks poll here. The condition is
     * tried every 20 ms, and the test fails with the given label once 10 s have passed.
     */
    private fun await(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out: $what", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
        }
    }

    /**
     * Counted from the raw request log, so posts the hub rejected are included.
     */
    private fun hubPosts() = server.requests.count { it.path == "/hub/messages" }

    /**
     * The event fields are inside the Body string of the i-th recorded message, so that string is
     * parsed again as JSON.
     */
    private fun body(i: Int): JsonObject = JsonParser.parseString(server.hubMessages[i].get("Body").asString).asJsonObject

    /**
     * The Authorization header the i-th hub message carried. Tests compare it with the tokens the
     * server handed out.
     */
    private fun auth(i: Int) = server.hubMessages[i].get("Authorization").asString

    @Before
    fun reset() {
        server.hubMessages.clear()
        server.measurementsTokens.clear()
        server.requests.clear()
        // The hub accepts posts with 201 unless a test sets a failing status, as
        // errorStatusRequeuesAndBackgroundFlushesOnce does with 500.
        server.hubStatus = 201
    }

    @After
    fun stopTimers() = managers.forEach { it.onLogout() }

    @Test
    fun eventReachesHubWithToken() {
        logIn()
        // service_uuid and customer are not passed here. The assertions below expect the values
        // that logIn sets up by default.
        manager().sendEvent(app, "screen", "view", mapOf("name" to "home"))
        await("hub message") { server.hubMessages.size == 1 }
        val event = body(0)
        assertEquals("service-1", event.get("service_uuid").asString)
        assertEquals("android", event.get("publisher_id").asString)
        assertEquals("company-1", event.get("customer").asString)
        assertEquals("view", event.get("event_name").asString)
        assertEquals("home", event.getAsJsonObject("data").get("name").asString)
        // The header equals the one token the server issued, and after the send that token is also
        // stored in the key chain.
        assertEquals(server.measurementsTokens.single().get("token").asString, auth(0))
        assertNotNull(keyChain().getToken())
    }

    @Test
    fun eventsQueuedOnlyWithFlagUserAndCompany() {
        // Each of the first three sends below lacks one condition: an empty service uuid, the
        // MEASUREMENTS flag off, or no company id. None of them may reach the batch. Only the
        // fourth send, with all three in place, is queued.
        logIn(serviceUuid = "")
        val m = manager()
        app.lifeCycleManager.fireBackground()
        m.sendEvent(app, "e", "no-uuid", null)
        logIn()
        app.spencerConfig.featureFlags = mapOf("MEASUREMENTS" to false)
        m.sendEvent(app, "e", "flag-off", null)
        app.spencerConfig.featureFlags = mapOf("MEASUREMENTS" to true)
        app.spencerConfig.app.company.id = null
        m.sendEvent(app, "e", "no-company", null)
        // This is checked before any valid send, so an empty batch proves that all three rejected
        // events were dropped.
        assertTrue(keyChain().getBatch().isNullOrEmpty())
        app.spencerConfig.app.company.id = "company-1"
        m.sendEvent(app, "e", "queued", null)
        assertEquals(1, keyChain().getBatch()!!.size)
    }

    @Test
    fun errorStatusRequeuesAndBackgroundFlushesOnce() {
        // With the hub answering 500, the first post fails and the event has to reappear in the
        // stored batch.
        server.hubStatus = 500
        logIn()
        val m = manager()
        m.sendEvent(app, "e", "first", null)
        await("failed post") { hubPosts() == 1 }
        await("re-queued") { keyChain().getBatch()?.size == 1 }
        server.hubStatus = 201
        // Going to background triggers a flush of the re-queued event, which the hub now accepts.
        app.lifeCycleManager.fireBackground()
        await("flush") { server.hubMessages.size == 1 }
        assertEquals("first", body(0).get("event_name").asString)
        m.sendEvent(app, "e", "later", null)
        // The wait gives a second, unwanted flush time to happen. Exactly two posts (the failed
        // one and the flush) and "later" still waiting in the batch show that the flush ran only
        // once.
        Thread.sleep(500)
        assertEquals(2, hubPosts())
        assertEquals(1, keyChain().getBatch()!!.size)
    }

    @Test
    fun networkErrorRequeues() {
        logIn()
        // Binding port 0 takes a free port, and closing the socket at once leaves a port with no
        // listener.
        val closedPort = ServerSocket(0).use { it.localPort }
        val real = koin<MeasurementsNetworkInterface>()
        manager(object : MeasurementsNetworkInterface {
            // This is the server's real token, but its namespace points at the closed port. The
            // hub post therefore fails to connect instead of returning an HTTP status.
            override fun getMeasurementsToken() = real.getMeasurementsToken().map { it.copy(namespace = "localhost:$closedPort") }
        }).sendEvent(app, "e", "offline", null)
        await("token") { server.measurementsTokens.size == 1 }
        // A failed connection leaves nothing to poll for, so the test waits a fixed half second
        // before checking that the event went back into the batch.
        Thread.sleep(500)
        assertEquals(1, keyChain().getBatch()!!.size)
    }

    @Test
    fun logoutClearsTokenAndTimer() {
        logIn()
        val m = manager()
        m.sendEvent(app, "e", "one", null)
        await("first") { server.hubMessages.size == 1 }
        // Logout drops the stored token at once, so the next send has to fetch a new one.
        app.lifeCycleManager.fireLogout()
        assertNull(keyChain().getToken())
        m.sendEvent(app, "e", "two", null)
        await("second") { server.hubMessages.size == 2 }
        // Two token fetches and two different headers show that the second send did not reuse the
        // token from before logout.
        assertEquals(2, server.measurementsTokens.size)
        assertNotEquals(auth(0), auth(1))
    }

    @Test
    fun persistedBatchIsRestored() {
        logIn()
        // A batch already stored before the first send is posted ahead of the new event, as the
        // order check below shows.
        keyChain().writeBatch(arrayListOf(EventHubData("{\"event_name\":\"saved\"}")))
        manager().sendEvent(app, "e", "new", null)
        await("both") { server.hubMessages.size == 2 }
        assertEquals(listOf("saved", "new"), (0..1).map { body(it).get("event_name").asString })
    }

    @Test
    fun cachedTokenReusedOnlyWhileValid() {
        logIn()
        val m = manager()
        m.sendEvent(app, "e", "one", null)
        await("first") { server.hubMessages.size == 1 }
        // Sent on the running timer's next tick: a background flush would race a new timer.
        m.sendEvent(app, "e", "two", null)
        await("second") { server.hubMessages.size == 2 }
        // Two sends needed only one token fetch, because the cached token was still valid.
        assertEquals(1, server.measurementsTokens.size)
        assertEquals(auth(0), auth(1))

        // A token with 2 s left (under 80% of expires_in) is fetched again on each send.
        val real = koin<MeasurementsNetworkInterface>()
        val shortLived = manager(object : MeasurementsNetworkInterface {
            override fun getMeasurementsToken() =
                real.getMeasurementsToken().map { it.copy(expiresAt = System.currentTimeMillis() / 1000 + 2) }
        })
        shortLived.sendEvent(app, "e", "three", null)
        await("third") { server.hubMessages.size == 3 }
        shortLived.sendEvent(app, "e", "four", null)
        await("fourth") { server.hubMessages.size == 4 }
        // Unlike auth(0) and auth(1) above, these two sends each fetched their own token, so their
        // headers differ.
        assertNotEquals(auth(2), auth(3))
    }
}
