/*
 * Tests the React Native dialog bridge under Robolectric. One test drives a
 * SpencerRNDialogPresenter through its date picker, its time picker and a screen launch. The other
 * feeds media-picker results to a PickMediaResultHandler and checks the maps it resolves. Both
 * tests share one proxy Promise that appends each call's method name and first argument to calls,
 * so every assertion reads outcomes by position. ShadowArguments makes Arguments.createMap return
 * a JavaOnlyMap, so resolved maps exist without a React runtime and toHashMap can compare them
 * with plain Kotlin maps.
 */
package co.galvania.android.reactnativebridge

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import co.galvania.android.core.detail.DetailActivity
import co.galvania.android.core.pickers.mediaPicker.models.SpencerMediaPickerResult
import co.galvania.android.reactnativebridge.bridged.PickMediaResultHandler
import co.galvania.android.reactnativebridge.components.SpencerRNDialogPresenter
import co.galvania.android.reactnativebridge.navigation.SpencerRNDialogActivity
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import java.awt.image.BufferedImage
import java.io.File
import java.lang.reflect.Proxy
import javax.imageio.ImageIO
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import testsupport.AppTest

@Implements(Arguments::class)
class ShadowArguments {
    companion object {
        @JvmStatic
        @Implementation
        fun createMap(): WritableMap = JavaOnlyMap()
    }
}

@Config(shadows = [ShadowArguments::class])
class ReactNativeBridgeTest : AppTest() {

    /**
     * Holds every Promise call in call order. Since picked and the assertions index into it, each
     * extra or missing Promise call shifts every later position.
     */
    private val calls = mutableListOf<Pair<String, Any?>>()
    /**
     * The handler records whichever Promise method is invoked and returns null, which suits
     * Promise's methods because they return nothing.
     */
    private val promise = Proxy.newProxyInstance(Promise::class.java.classLoader, arrayOf(Promise::class.java)) { _, m, args ->
        calls += m.name to args?.firstOrNull()
        null
    } as Promise

    /**
     * setup runs the activity up to resumed, so it can host dialogs, and its started intents can
     * be read afterwards.
     */
    private fun activity() = Robolectric.buildActivity(DetailActivity::class.java, Intent(app, DetailActivity::class.java)).setup().get()

    /**
     * Turns the ISO string resolved at that index into epoch millis, so it can be compared with a
     * DateTime built in the default zone.
     */
    private fun picked(index: Int) = DateTime.parse(calls[index].second as String).millis

    @Test
    fun pickersResolveIsoStringsOneAtATime() {
        val act = activity()
        // onHostResume makes act the context's current activity, so the dialogs and the started
        // screen below are found on act.
        val presenter = SpencerRNDialogPresenter(ReactApplicationContext(app).apply { onHostResume(act) })
        val noon = "2023-06-15T12:00:00.000Z"
        presenter.presentDatePickerDialog("2023-01-01T12:00:00.000Z", noon, "2023-12-31T12:00:00.000Z", promise)
        // The newest dialog is the date picker. Day 15 comes from the second argument and minDate
        // from the first.
        val date = ShadowDialog.getLatestDialog() as DatePickerDialog
        assertEquals(15, date.datePicker.dayOfMonth)
        assertEquals(DateTime.parse("2023-01-01T12:00:00.000Z").millis, date.datePicker.minDate)
        // Asking for a time picker while the date picker is still open is rejected at once, and
        // that reject is calls[0].
        presenter.presentTimePickerDialog(noon, promise)
        assertEquals(listOf("reject"), calls.map { it.first })

        // DatePicker months are zero-based, so month 6 with day 20 is day 20 of the seventh month.
        // The resolved value is local midnight of that day.
        date.updateDate(2023, 6, 20)
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("resolve", calls[1].first)
        // The string keeps milliseconds and a trailing Z, whichever local day was picked.
        assertTrue((calls[1].second as String).matches(Regex("""\d{4}-\d\d-\d\dT\d\d:\d\d:\d\d\.\d{3}Z""")))
        assertEquals(DateTime(2023, 7, 20, 0, 0).millis, picked(1))

        // Now that the date picker has finished, a time picker opens. Its day comes from noon, so
        // choosing 13:45 gives that day at 13:45 local time.
        presenter.presentTimePickerDialog(noon, promise)
        val time = ShadowDialog.getLatestDialog() as TimePickerDialog
        time.updateTime(13, 45)
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(DateTime(2023, 6, 15, 13, 45).millis, picked(2))

        // Dismissing a picker without confirming rejects it (index 3) and frees the slot, as the
        // time picker opening next shows. Dismissing that one rejects too (index 4).
        presenter.presentDatePickerDialog(noon, noon, noon, promise)
        ShadowDialog.getLatestDialog().dismiss()
        idle()
        presenter.presentTimePickerDialog(noon, promise)
        assertTrue(ShadowDialog.getLatestDialog() is TimePickerDialog)
        ShadowDialog.getLatestDialog().dismiss()
        idle()
        assertEquals(listOf("reject", "resolve", "resolve", "reject", "reject"), calls.map { it.first })

        // The screen is launched from act as an intent for SpencerRNDialogActivity. The module
        // name goes both into its own extra and into the initial_properties map.
        presenter.presentDialog("dialogs/confirm", "module_timetracking", null)
        val started = shadowOf(act).nextStartedActivity
        assertEquals(SpencerRNDialogActivity::class.java.name, started.component?.className)
        assertEquals("dialogs/confirm", started.getStringExtra("component_name"))
        assertEquals("module_timetracking", started.getStringExtra("module_name"))
        assertEquals("module_timetracking", (started.getSerializableExtra("initial_properties") as Map<*, *>)["moduleName"])
    }

    @Test
    fun mediaPickerResultsResolveAsMaps() {
        val act = activity()
        // mkdirs makes sure the cache directory exists in the Robolectric file system before the
        // PNG is written.
        val png = File(act.cacheDir, "pic.png").apply { parentFile?.mkdirs() }
        // Writes a real 3x2 PNG so the handler has a file whose size and type can be read.
        ImageIO.write(BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png)
        val handler = PickMediaResultHandler(act, emptyList<Any>(), emptyList<Any>(), promise)
        fun withPath() = Intent().putExtra("path", png.path)
        // Six results go in but calls ends up with four maps. A Camera or Document intent without
        // a path extra therefore produces no Promise call. A reject would put a String first
        // argument in calls and break the ReadableMap cast.
        handler(SpencerMediaPickerResult.Camera(withPath()))
        handler(SpencerMediaPickerResult.Library(withPath()))
        handler(SpencerMediaPickerResult.Document(withPath(), "Scan 1.png"))
        handler(SpencerMediaPickerResult.Custom("scan"))
        handler(SpencerMediaPickerResult.Camera(Intent()))
        handler(SpencerMediaPickerResult.Document(Intent(), "x.pdf"))

        // The expected sizes are Doubles, because Map equality compares boxed values strictly: an
        // Int 3 would not equal 3.0.
        val image = mapOf(
            "fileName" to "pic.png", "filePath" to png.path, "mimeType" to "image/png", "mediaType" to "image",
            "imageWidth" to 3.0, "imageHeight" to 2.0, "title" to null
        )
        // A Custom result carries only its title. The file fields are empty strings, the sizes are
        // 0.0 and mimeType is null.
        val custom = mapOf(
            "fileName" to "", "filePath" to "", "mimeType" to null, "mediaType" to "",
            "imageWidth" to 0.0, "imageHeight" to 0.0, "title" to "scan"
        )
        // Library matches Camera. Document differs only in fileName, which comes from the name
        // passed in rather than from the file on disk.
        val expected = listOf(image, image, image + ("fileName" to "Scan 1.png"), custom)
        assertEquals(expected, calls.map { (it.second as ReadableMap).toHashMap() })
    }
}
