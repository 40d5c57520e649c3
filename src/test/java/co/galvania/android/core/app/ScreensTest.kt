/*
 * Robolectric tests for the shared activity behaviours of the app's screens, run on the AppTest
 * application. launch starts an activity with string extras, texts collects the text of every
 * TextView in a view tree, and settle advances the main looper by one second so that posted work
 * runs. The tests cover bus snack bars, back handling, overlays, error views, result callbacks,
 * analytics events, helpers, work flows, fragment back stacks and the logout handler.
 */
package co.galvania.android.core.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import co.galvania.android.core.api.apiexception.ApiException
import co.galvania.android.core.authentication.redirecthandlers.LogoutResponseHandler
import co.galvania.android.core.components.dialog.BlockingDialog
import co.galvania.android.core.components.skeleton.SkeletonViewGroup
import co.galvania.android.core.detail.DetailActivity
import co.galvania.android.core.detail.DetailFragment
import co.galvania.android.core.error.view.ErrorView
import co.galvania.android.core.measurements.EventHubManager
import co.galvania.android.core.user.detail.UserDetailFragment
import co.galvania.android.core.view.LoadingView
import co.galvania.android.core.workflow.WorkFlowGroup
import co.galvania.android.reactnativebridge.navigation.SpencerReactNativeActivity
import co.novemberfive.android.spencer.core.R
import com.google.android.material.snackbar.Snackbar
import com.obravia.android.spencer.core.bus.GlobalBus
import com.obravia.android.spencer.core.bus.events.SnackBarEvent
import com.obravia.android.spencer.core.navigation.route.RouteOptions
import com.obravia.android.spencer.core.user.data.SpencerUser
import com.obravia.android.spencer.core.utils.SnackBarUtil
import java.time.Duration
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import testsupport.AppTest

/**
 * A DetailActivity that records whether loadFragment ran and supplies a fixed detail tracker, so
 * that launching it emits a detail screen event with known ids.
 */
class TrackedDetailActivity : DetailActivity() {
    var loaded = false
    /**
     * Item id 7 and name Item; the analytics test expects both in the detail screen event.
     */
    override val analyticsTrackerType: AnalyticsTrackerType = DetailTracker("7", "Item", "task")
    override val useDefaultTracker = true
    override fun loadFragment() {
        loaded = true
    }
}

/**
 * Exposes the protected close so a test can call it from outside.
 */
class ClosingFragment : DetailFragment() {
    fun closeNow() = close()
}

class ScreensTest : AppTest() {

    /**
     * setup drives the activity through create, start, resume and visible before returning the
     * controller.
     */
    private fun <T : Activity> launch(cls: Class<T>, extras: Map<String, String> = emptyMap()) =
        Robolectric.buildActivity(cls, Intent(app, cls).apply { extras.forEach { (k, v) -> putExtra(k, v) } }).setup()

    /**
     * Walks the tree depth-first, so the texts come in view order.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Runs main-looper tasks due within the next second, such as posted snack bar work.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    @Test
    fun snackBarsShowOnlyWhileResumed() {
        val controller = launch(DetailActivity::class.java)
        val act = controller.get()
        // GlobalBus accepts posts from any thread; the indefinite duration keeps the bar in the
        // tree until it is checked.
        GlobalBus.getInstance().post(SnackBarEvent("saved", SnackBarUtil.Style.INFO, Snackbar.LENGTH_INDEFINITE))
        settle()
        assertTrue("saved" in texts(act.rootview))
        act.showConfirmation(act, "done")
        settle()
        assertTrue("done" in texts(act.rootview))
        // Once paused the activity must ignore bus snack bars, so late never appears.
        controller.pause()
        GlobalBus.getInstance().post(SnackBarEvent("late", SnackBarUtil.Style.ERROR, Snackbar.LENGTH_INDEFINITE))
        settle()
        assertFalse("late" in texts(act.rootview))
    }

    @Test
    fun backOverlayErrorViewAndResultCallback() {
        val act = launch(DetailActivity::class.java).get()
        var backs = 0
        // A custom back handler replaces the default: the press counts once and the activity does
        // not finish.
        act.setOnBackPressed { backs++ }
        act.onBackPressed()
        assertEquals(1, backs)
        assertFalse(act.isFinishing)

        val overlay = act.showLoadingOverlay("Loading")
        // A second call while the overlay is showing returns the same dialog, and only one
        // BlockingDialog, tagged loadingOverlay, exists.
        assertSame(overlay, act.showLoadingOverlay("Loading"))
        assertEquals(listOf("loadingOverlay"), act.supportFragmentManager.fragments.filterIsInstance<BlockingDialog>().map { it.tag })

        val errorView = ErrorView(act)
        // A 500 ApiException maps to the server error title and body; because a listener is
        // passed, the retry text follows them, in that order.
        act.showError(errorView, ApiException(500, "boom", null), View.OnClickListener { }, R.string.core_general_retry)
        val shown = listOf(R.string.core_error_server_title, R.string.core_error_server_body, R.string.core_general_retry)
        assertEquals(shown.map { act.getString(it) }, texts(errorView))

        var result: String? = null
        val request = Intent(act, LogoutResponseHandler::class.java)
        // The callback form receives the request code, result code and data; the shadow below
        // delivers RESULT_OK with k set to v.
        act.startActivityForResult(request, 7) { code, resultCode, data -> result = "$code/$resultCode/${data?.getStringExtra("k")}" }
        shadowOf(act).receiveResult(request, Activity.RESULT_OK, Intent().putExtra("k", "v"))
        // RESULT_OK is -1, so the expected string is 7/-1/v.
        assertEquals("7/${Activity.RESULT_OK}/v", result)
    }

    @Test
    fun analyticsNameTracksScreenAndInteractions() {
        val events = mutableListOf<Triple<String, String, Map<String, Any>?>>()
        // Replaces the EventHubManager binding with a recorder, so the events can be asserted in
        // order.
        loadKoinModules(module(override = true) {
            single<EventHubManager> {
                object : EventHubManager {
                    override fun sendEvent(context: Context, entity: String, eventName: String, data: Map<String, Any>?) {
                        events += Triple(entity, eventName, data)
                    }
                }
            }
        })
        // A bare ACTION_UP is enough to count as an interaction.
        val up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0)
        val named = mapOf("module_analytics_name" to "tasks", "details" to "push")
        launch(LogoutResponseHandler::class.java, named).get().dispatchTouchEvent(up)
        // Launching with a module analytics name sends screen/overview, and the touch then sends
        // module/interaction.
        assertEquals(listOf("screen/overview", "module/interaction"), events.map { "${it.first}/${it.second}" })
        // The details extra becomes entry_point, and card_type defaults to an empty string.
        assertEquals(listOf("tasks", "push", ""), listOf("module", "entry_point", "card_type").map { events[0].third!![it] })
        // The interaction event names module_common, not the analytics name from the extras.
        assertEquals(mapOf("moduleId" to "module_common"), events[1].third)

        val before = Locale.getDefault()
        // The Turkish default locale is active only during this launch; the expected event names
        // and keys stay the plain ones.
        Locale.setDefault(Locale("tr"))
        launch(TrackedDetailActivity::class.java, mapOf("module_analytics_name" to "tasks"))
        Locale.setDefault(before)
        assertEquals("screen/detail", events[2].let { "${it.first}/${it.second}" })
        // Without a details extra the entry point is overview, and the tracker's id and name are
        // passed through.
        assertEquals(listOf("overview", "7", "Item"), listOf("entry_point", "item_id", "item_name").map { events[2].third!![it] })

        // Without module_analytics_name neither a screen nor an interaction event is sent, so the
        // count stays at three.
        launch(LogoutResponseHandler::class.java).get().dispatchTouchEvent(up)
        assertEquals(3, events.size)
    }

    @Test
    fun helpersAndWorkFlow() {
        val act = launch(DetailActivity::class.java).get()
        val before = Locale.getDefault()
        Locale.setDefault(Locale.GERMANY)
        // With German as the default, the call still returns the app's string, and afterwards the
        // application's resources list German as their first locale.
        assertEquals(app.getString(R.string.app_name), act.getLocaleString(R.string.app_name))
        assertEquals(Locale.GERMANY, app.resources.configuration.locales[0])
        // The default locale is restored so later tests are not affected.
        Locale.setDefault(before)

        assertEquals("spencer://core/x", act.createUriBuilder("spencer", "core/x").build().toString())
        val loading = LoadingView(act)
        // With false, a LoadingView is hidden as GONE.
        act.showLoadingView(loading, false)
        assertEquals(View.GONE, loading.visibility)
        val skeleton = SkeletonViewGroup(act).apply { visibility = View.GONE }
        // With true, a skeleton starts loading and becomes visible even though it was GONE.
        act.showLoadingView(skeleton, true)
        assertTrue(skeleton.isLoading && skeleton.visibility == View.VISIBLE)

        // Popping back uses SINGLE_TOP and CLEAR_TOP so an existing instance is reused, and the
        // bundle travels as extras.
        act.popBackToActivityOrRoot(DetailActivity::class.java, Bundle().apply { putString("k", "v") })
        val back = shadowOf(act).nextStartedActivity
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP, back.flags)
        assertEquals("v", back.getStringExtra("k"))

        val start = Uri.parse("spencer://core/start")
        val flow = WorkFlowGroup(listOf(start, Uri.parse("spencer://module_timetracking/overview")))
        // finishForWorkFlow moves to the uri after the current one in the group; that route opens
        // a React Native activity, and the current activity finishes.
        act.finishForWorkFlow(koin(), flow, RouteOptions(act, start, emptyMap()))
        assertEquals(SpencerReactNativeActivity::class.java.name, shadowOf(act).nextStartedActivity.component?.className)
        assertTrue(act.isFinishing)
    }

    @Test
    fun detailActivityHostsBackPressAndRestoredFragment() {
        val tracked = launch(TrackedDetailActivity::class.java).get()
        // Launching runs loadFragment and inflates the frm_content container.
        assertTrue(tracked.loaded)
        assertNotNull(tracked.findViewById<View>(R.id.frm_content))

        val act = launch(DetailActivity::class.java).get()
        val user = UserDetailFragment.newInstance(SpencerUser.EMPTY)
        act.supportFragmentManager.beginTransaction().add(R.id.frm_content, user).commitNow()
        // The child transaction is committed, then executed at once so the child back stack holds
        // an entry before back is pressed.
        user.childFragmentManager.beginTransaction().add(Fragment(), "child").addToBackStack(null).commit()
        user.childFragmentManager.executePendingTransactions()
        // The first back pops the hosted fragment's child back stack; the second, with nothing
        // left to pop, finishes the activity.
        act.onBackPressed()
        assertFalse(act.isFinishing)
        act.onBackPressed()
        assertTrue(act.isFinishing)

        val controller = launch(DetailActivity::class.java)
        controller.get().supportFragmentManager.beginTransaction().add(R.id.frm_content, ClosingFragment()).commitNow()
        // recreate restores ClosingFragment from saved state; close on the restored instance still
        // finishes the new activity.
        controller.recreate()
        (controller.get().supportFragmentManager.findFragmentById(R.id.frm_content) as ClosingFragment).closeNow()
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun logoutResponseHandlerReportsAndFinishes() {
        var response: Boolean? = null
        // onResponse is a shared static hook, so it is reset afterwards to stop later launches
        // writing into this test's variable.
        LogoutResponseHandler.onResponse = { response = it }
        val act = launch(LogoutResponseHandler::class.java).get()
        idle()
        LogoutResponseHandler.onResponse = { }
        // The handler reports true and finishes itself.
        assertEquals(true, response)
        assertTrue(act.isFinishing)
    }
}
