/*
 * Checks modules registered in the app through their public hooks. It covers menu items and routes
 * for time tracking and total SOS, the chat FAB plugin on the user detail screen, and the
 * extension framework's sync, feed cards and card view. Modules are found by name in app.modules,
 * and navigation goes through app.routeManager with a DetailActivity as host. Opened screens are
 * checked through the component_name and module_name extras and the initial_properties map.
 */
package co.galvania.android.core.module

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import co.galvania.android.core.components.card.cell.CellCardView
import co.galvania.android.core.detail.DetailActivity
import co.galvania.android.core.feed.FeedService
import co.galvania.android.core.getstream.models.CoreStreamActivityModel
import co.galvania.android.core.user.detail.UserDetailFragment
import co.galvania.android.extensionframework.ExtensionFrameworkModule
import co.galvania.android.extensionframework.cards.triggerinvocation.TriggerInvocationCard
import co.galvania.android.extensionframework.cards.triggerinvocation.TriggerInvocationStreamsModel
import co.galvania.android.reactnativebridge.navigation.SpencerReactNativeActivity
import co.galvania.android.rn.messaging.ChatModule
import co.novemberfive.android.spencer.core.R

import com.google.gson.JsonObject
import com.obravia.android.spencer.core.user.UserProvider
import com.obravia.android.spencer.core.user.data.SpencerUser

import kotlinx.coroutines.runBlocking

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

import testsupport.AppTest

class ModulesTest : AppTest() {

    /**
     * A DetailActivity taken through setup(), used as the host for navigation and for fragments.
     */
    private fun activity() = Robolectric.buildActivity(DetailActivity::class.java).setup().get()

    /**
     * Opened screens carry their properties as a Serializable map under initial_properties.
     */
    private fun props(intent: Intent) = intent.getSerializableExtra("initial_properties") as Map<*, *>

    /**
     * single() fails if no module, or more than one, has this name.
     */
    private fun module(name: String) = app.modules.single { it.getModuleName() == name }

    @Test
    fun timeTrackingAndTotalSosOpenTheirOverview() {
        val act = activity()
        // Each module must offer exactly one menu item. Navigating its uri succeeds with an
        // activity host and returns false with a null one.
        fun open(name: String): Intent {
            val uri = module(name).generateMenuItems(koin())!!.single().uri
            assertTrue(app.routeManager.navigate(act, uri))
            assertFalse(app.routeManager.navigate(null, uri))
            return shadowOf(act).nextStartedActivity
        }
        val time = open("module_timetracking")
        val sos = open("module_total_sos")
        assertEquals(SpencerReactNativeActivity::class.java.name, time.component!!.className)
        assertEquals("module_timetracking_overview", time.getStringExtra("component_name"))
        assertEquals("module_timetracking", time.getStringExtra("module_name"))
        assertEquals("Time tracking", props(time)["module_timetracking_menu_item_overview"])
        assertEquals("module_total_sos_overview", sos.getStringExtra("component_name"))
        // Time tracking keeps feature flagging, while total SOS overrides it. The defaults passed
        // are the opposite of each expected value, so a missing extra would fail.
        assertFalse(time.getBooleanExtra("override_feature_flagging", true))
        assertTrue(sos.getBooleanExtra("override_feature_flagging", false))
        // With no modules left in the config, the activity launched from the time tracking intent
        // finishes during create.
        app.spencerConfig.modules = mapOf()
        assertTrue(Robolectric.buildActivity(SpencerReactNativeActivity::class.java, time).create().get().isFinishing)
    }

    @Test
    fun chatButtonOnUserDetailOpensChat() {
        // logIn makes chat-me the current user. That user's own detail screen must hide the FAB.
        val me = logIn("chat-me", "svc-me").user
        val plugin = koin<UserProvider>().userDetailsFabPlugin!!
        val other = SpencerUser("chat-other", "svc-other", isActive = true)
        // An inactive user gets no FAB.
        assertFalse(plugin.shouldDisplayFAB(other.copy(isActive = false)))
        val act = activity()
        fun fab(user: SpencerUser): View {
            // commitNow attaches the fragment at once, so the FAB can be found right after.
            act.supportFragmentManager.beginTransaction().replace(R.id.frm_content, UserDetailFragment.newInstance(user)).commitNow()
            return act.findViewById(R.id.fab_user_detail)
        }
        assertEquals(View.GONE, fab(me).visibility)
        val button = fab(other)
        assertEquals(View.VISIBLE, button.visibility)
        // Tapping opens the chat detail screen for the other user's service uuid.
        button.performClick()
        val chat = shadowOf(act).nextStartedActivity
        assertEquals("module_chat_detail", chat.getStringExtra("component_name"))
        assertEquals("svc-other", props(chat)["serviceUuid"])
        val module = module("module_chat") as ChatModule
        assertEquals(listOf("new-message"), module.getSupportedPushCategoryNames())
        // Disabling the module removes its plugin from UserProvider.
        module.onModuleDisabled()
        assertNull(koin<UserProvider>().userDetailsFabPlugin)
    }

    @Test
    fun extensionFrameworkSyncsAndShowsTriggerInvocations() {
        logIn("ext-1")
        // The server holds one trigger invocation for ext-1, and sync has to turn it into a feed
        // card.
        server.triggerInvocations["ext-1"] = mutableListOf(JsonObject().apply {
            addProperty("id", "t1")
            addProperty("title", "Approve")
            addProperty("url", "spencer://module_chat/detail?serviceUuid=svc-9")
        })
        val module = module("module_extension_framework") as ExtensionFrameworkModule
        // The first sync result names the module and refers to the same module instance.
        val result = module.getSyncObservable().blockingFirst()
        assertSame(module, result.module)
        assertEquals("module_extension_framework", result.moduleName)
        val feed = koin<FeedService>()
        fun cards() = feed.getAllCards(TriggerInvocationCard::class.java, TriggerInvocationCard.CARD_TYPE)
        assertEquals(listOf("Approve"), cards().map { it.parsedConfig!!.title })
        // fireStreamsCard suspends, so it runs in runBlocking. The trigger model adds a "Sign"
        // card, while the generic activity model adds none, as the next assert shows.
        runBlocking {
            module.fireStreamsCard(TriggerInvocationStreamsModel("t2", "Sign", null, "spencer://x"))
            module.fireStreamsCard(CoreStreamActivityModel())
        }
        assertEquals(listOf("Approve", "Sign"), cards().map { it.parsedConfig!!.title })
        // The card type maps to the cell layout and the card class used to inflate and bind it.
        assertEquals(R.layout.card_cell to TriggerInvocationCard::class.java, module.getSupportedCardTypes()["TRIGGER_INVOCATION_CARD"])
        assertEquals("dashboard", module.getExamplePushNotifications().single().data["url"])

        val act = activity()
        // The action button routes through the invocation url, a chat detail link with serviceUuid
        // svc-9.
        val cell = LayoutInflater.from(act).inflate(R.layout.card_cell, null) as CellCardView<TriggerInvocationStreamsModel>
        cell.bind(cards().first(), 0)
        assertEquals("Approve", cell.findViewById<TextView>(R.id.txt_card_title).text.toString())
        cell.findViewById<View>(R.id.btn_card_action).performClick()
        assertEquals("svc-9", props(shadowOf(act).nextStartedActivity)["serviceUuid"])
    }
}
