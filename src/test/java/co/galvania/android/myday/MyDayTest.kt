/*
 * Tests the MyDay module. It covers routes that open React screens, the sync service that turns
 * server tasks and alerts into feed cards, rendering and tapping those cards, and search results
 * grouped with category titles. Tasks and alerts are built as JSON with doc() and added to the
 * test server per user. After sync(), they are read back from FeedService by card type.
 */
package co.galvania.android.myday

import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.widget.TextView

import co.galvania.android.core.components.card.cell.CellCardView
import co.galvania.android.core.detail.DetailActivity
import co.galvania.android.core.feed.FeedService
import co.galvania.android.core.search.model.SearchRequest
import co.galvania.android.myday.api.MyDaySyncService
import co.galvania.android.myday.api.model.MyTaskModel
import co.galvania.android.myday.cards.alert.AlertCard
import co.galvania.android.myday.cards.critical.CriticalCardConfig
import co.galvania.android.myday.cards.critical.CriticalTaskCard
import co.galvania.android.myday.cards.summary.SummaryCard
import co.galvania.android.myday.cards.summary.SummaryCardModel
import co.galvania.android.reactnativebridge.navigation.SpencerReactNativeActivity

import com.google.gson.JsonObject
import com.obravia.android.spencer.core.utils.GsonParser

import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

import testsupport.AppTest

class MyDayTest : AppTest() {

    private fun activity() = Robolectric.buildActivity(DetailActivity::class.java).setup().get()

    private fun props(intent: Intent) = intent.getSerializableExtra("initial_properties") as Map<*, *>

    /**
     * The id is always a string. Nested JsonObjects are added as objects and other values as
     * strings, while a null value becomes JSON null.
     */
    private fun doc(id: Any, vararg fields: Pair<String, Any?>) = JsonObject().apply {
        addProperty("id", id.toString())
        fields.forEach { (k, v) -> if (v is JsonObject) add(k, v) else addProperty(k, v?.toString()) }
    }

    /**
     * Status defaults to open and type to urgent. The category, when given, is an object holding
     * only an href, the one that addCategory returned.
     */
    private fun task(id: Any, status: String = "open", type: String = "urgent", category: String? = null) = doc(
        id, "status" to status, "closed_date" to "", "category" to category?.let { JsonObject().apply { addProperty("href", it) } },
        "task_publication" to doc(1, "content_title" to "Task $id", "content_description" to "d", "type" to type,
            "created_at" to "2024-01-01T10:00:00.000Z")
    )

    private fun alert(id: Any) = doc(id, "title" to "Alert $id", "description" to "d", "created_at" to "2024-01-01T10:00:00.000Z")

    /**
     * Fails unless the first value from the sync observable is true.
     */
    private fun sync() = assertTrue(koin<MyDaySyncService>().sync().blockingFirst())

    /**
     * Critical cards as (id, tag) pairs, in a set so card order does not matter.
     */
    private fun critical() = koin<FeedService>().getAllCards(CriticalTaskCard::class.java, CriticalTaskCard.CARD_TYPE)
        .map { it.parsedConfig!!.id to it.parsedConfig!!.tag }.toSet()

    /**
     * The total task count on each summary card. An empty list means there is no summary card.
     */
    private fun summaries() = koin<FeedService>().getAllCards(SummaryCard::class.java, SummaryCard.CARD_TYPE)
        .map { it.parsedConfig!!.totalTasks }

    private fun alerts() = koin<FeedService>().getAllCards(AlertCard::class.java, AlertCard.CARD_TYPE).map { it.parsedConfig!!.id }.toSet()

    @Test
    fun routesOpenReactNativeScreens() {
        val act = activity()
        // Returns the started intent only when navigate reports success, and null otherwise.
        fun go(path: String): Intent? =
            if (app.routeManager.navigate(act, Uri.parse("spencer://module_delhaizemyday/$path"))) shadowOf(act).nextStartedActivity else null
        val overview = go("overview")!!
        assertEquals(SpencerReactNativeActivity::class.java.name, overview.component!!.className)
        assertEquals("module_delhaizemyday_overview", overview.getStringExtra("component_name"))
        assertEquals("module_delhaizemyday", overview.getStringExtra("module_name"))
        // Without a pageKey, the overview opens the today page.
        assertEquals("today", props(overview)["pageKey"])
        assertEquals("View task", props(overview)["module_delhaizemyday_card_urgent_action"])
        assertEquals("all-tasks", props(go("overview?pageKey=all-tasks")!!)["pageKey"])
        assertEquals("urgent", props(go("urgent_overview")!!)["pageKey"])
        val detail = go("detail?task_id=42")!!
        assertEquals("module_delhaizemyday_detail", detail.getStringExtra("component_name"))
        // task_id from the query arrives as the number 42, not the string "42".
        assertEquals(42, props(detail)["taskId"])
        assertEquals("module_delhaizemyday", props(detail)["moduleName"])
        // A detail route with no task_id is refused.
        assertNull(go("detail"))
        assertFalse(app.routeManager.navigate(null, Uri.parse("spencer://module_delhaizemyday/overview")))
    }

    @Test
    fun syncTurnsUrgentTasksIntoCriticalAndSummaryCards() {
        logIn("sync-1")
        val category = server.addCategory(doc(5, "title" to "Hygiene"))
        // Task 1 is open, 2 is ongoing, 3 is completed (all urgent), and task 4 is an open task of
        // normal type.
        val tasks = listOf(task(1, category = category), task(2, "ongoing"), task(3, "completed"), task(4, type = "normal"))
        tasks.forEach { server.addTask("sync-1", it) }
        sync()
        // Only unfinished urgent tasks become critical cards. Task 1's tag is its category title,
        // and task 2, with no category, gets an empty tag.
        assertEquals(setOf(1 to "Hygiene", 2 to ""), critical())
        // The summary counts unfinished tasks of any type: 1, 2 and 4 give 3. After task 1
        // completes, 2 and 4 give 2. When all are closed, no summary card remains.
        assertEquals(listOf(3), summaries())
        // The server returns these same objects, so editing them changes what the next sync sees.
        tasks[0].addProperty("status", "completed")
        sync()
        assertEquals(setOf(2 to ""), critical())
        assertEquals(listOf(2), summaries())
        tasks.forEach { it.addProperty("status", "closed") }
        sync()
        assertEquals(setOf<Any>(), critical())
        assertEquals(listOf<Int>(), summaries())
    }

    @Test
    fun syncTurnsAlertsIntoAlertCards() {
        logIn("alerts-1")
        server.addAlert("alerts-1", alert(1))
        val second = server.addAlert("alerts-1", alert(2))
        sync()
        assertEquals(setOf(1, 2), alerts())
        // addAlert returns a full URL while the server keys alerts by path, so the base URL is
        // stripped before removal.
        server.alerts.remove(second.removePrefix(server.baseUrl))
        sync()
        assertEquals(setOf(1), alerts())
    }

    @Test
    fun unreadableTasksAndAlertsFallBackToNone() {
        logIn("broken-1")
        // An id of "x" is not a number. Sync must still report success and leave no task or alert
        // cards.
        server.addTask("broken-1", task("x"))
        server.addAlert("broken-1", alert("x"))
        sync()
        assertEquals(setOf<Any>(), critical())
        assertEquals(setOf<Int>(), alerts())
    }

    @Test
    fun cardsRenderAndRouteOnTap() {
        val act = activity()
        fun <T : Any> cell() = LayoutInflater.from(act).inflate(R.layout.card_cell, null) as CellCardView<T>
        fun text(v: CellCardView<*>, id: Int) = v.findViewById<TextView>(id).text.toString()
        fun started() = props(shadowOf(act).nextStartedActivity)

        val critical = cell<CriticalCardConfig>()
        // Bound directly without a sync. Both the card and its action button have to route to the
        // detail screen with taskId 7.
        critical.bind(CriticalTaskCard(CriticalCardConfig(7, "Fridge", "2024-01-01T10:00:00.000Z", "Hygiene", "d", "")), 0)
        assertEquals("Fridge", text(critical, R.id.txt_critical_title))
        assertEquals("Hygiene", text(critical, R.id.txt_critical_tag))
        assertEquals("View task", text(critical, R.id.btn_critical_action))
        critical.performClick()
        assertEquals(7, started()["taskId"])
        critical.findViewById<TextView>(R.id.btn_critical_action).performClick()
        assertEquals(7, started()["taskId"])

        val summary = cell<SummaryCardModel>()
        summary.bind(SummaryCard(SummaryCardModel(DateTime.now(), 1)), 0)
        // The wording follows the count: 1 gives "task", and 3 gives "tasks" below.
        assertEquals("You have 1 open task", text(summary, R.id.txt_card_title))
        assertEquals("View all tasks", text(summary, R.id.btn_card_action))
        // The card and its button both open the all-tasks page.
        summary.performClick()
        assertEquals("all-tasks", started()["pageKey"])
        summary.findViewById<TextView>(R.id.btn_card_action).performClick()
        assertEquals("all-tasks", started()["pageKey"])
        summary.bind(SummaryCard(SummaryCardModel(DateTime.now(), 3)), 0)
        assertEquals("You have 3 open tasks", text(summary, R.id.txt_card_title))
    }

    @Test
    fun searchGroupsTaskResultsWithTheirCategory() {
        val category = server.addCategory(doc(9, "title" to "Bakery"))
        fun request(data: Any) = SearchRequest("q", data)
        fun model(task: JsonObject) = GsonParser.singleton.gson.fromJson(task, MyTaskModel::class.java)
        val module = app.modules.filterIsInstance<MyDayModule>().single()
        // Requests whose data is not a task model, such as "other", are left out. The two tasks
        // end up in one group for the module.
        val groups = module.onSearch(activity(), "q",
            mutableListOf(request(model(task(11, category = category))), request("other"), request(model(task(12)))))!!.blockingFirst()
        val group = groups.single()
        assertEquals("module_delhaizemyday", group.moduleName)
        // Task 11 gets its category's title. Task 12 has no category and gets null here, unlike
        // the empty tag on critical cards.
        assertEquals(setOf(11 to "Bakery", 12 to null), group.results.map { (it.model as MyDaySearchItem).let { i -> i.id to i.categoryTitle } }.toSet())
    }
}
