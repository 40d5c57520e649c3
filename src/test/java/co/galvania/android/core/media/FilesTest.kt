/*
 * Exercises the file manager and the external file provider under Robolectric. It covers opening
 * remote files in a viewer or a chooser, and turning some types and links into web, mail or dial
 * intents. It also covers downloading to a shared temp file when no viewer fits, the blocking
 * overlay and its retry button, preparing local files for upload, PUT uploads to the test server's
 * blob store, and content URIs for shared copies. Viewer activities are registered per test with
 * handler(). Started intents are read from the shadow application, and asynchronous results are
 * awaited while the main looper is idled.
 */
package co.galvania.android.core.media

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.system.Os
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface

import co.galvania.android.core.components.dialog.BlockingDialog
import co.galvania.android.core.detail.DetailActivity
import co.galvania.android.core.external.content.ExternalFileProvider
import co.galvania.android.core.media.tools.FileUploadPrep
import co.novemberfive.android.spencer.core.R

import io.reactivex.Observable

import java.io.FileDescriptor
import java.io.IOException
import java.io.SequenceInputStream
import java.net.URI
import java.net.URLEncoder

import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.ResponseBody

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers

import retrofit2.Response

import testsupport.AppTest

/** Robolectric's Os.dup gives null; ExifInterface dups the descriptor it reads. */
@Implements(Os::class)
class DupShadow {
    companion object {
        @JvmStatic
        @Implementation
        fun dup(fd: FileDescriptor): FileDescriptor = fd
    }
}

class FilesTest : AppTest() {

    private val pdfUrl = "https://files.test/report.pdf"
    private val pdf = File("report.pdf", pdfUrl, "application/pdf", "pdf")
    /**
     * The body of every download response. assertOpened and the upload checks compare files
     * against exactly these bytes.
     */
    private val bytes = "%PDF-1.4 test".toByteArray()
    /**
     * This must match the authority the external file provider signs its URIs with, because
     * assertOpened compares opened intents against it.
     */
    private val authority get() = app.packageName + ".external.content.ExternalFileProvider"

    /**
     * Registers an activity viewer<i> that handles ACTION_VIEW of application/pdf over https. With
     * one such handler, openFile starts the view intent directly; with two or more, it goes
     * through a chooser.
     */
    private fun handler(i: Int) = ComponentName("viewer$i", "Viewer").let {
        shadowOf(app.packageManager).addActivityIfNotPresent(it)
        shadowOf(app.packageManager).addIntentFilterForActivity(it, IntentFilter(Intent.ACTION_VIEW, "application/pdf")
            .apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })
    }

    /**
     * A successful Retrofit response carrying bytes. The headers are given as name and value
     * pairs, such as Content-Disposition.
     */
    private fun response(vararg headers: String) =
        Response.success(ResponseBody.create(MediaType.get("application/pdf"), bytes), Headers.of(*headers))

    /**
     * fromCallable builds the response anew on each subscription, so a retry gets a fresh body.
     */
    private fun request() = Observable.fromCallable { response() }

    private fun activity() = Robolectric.buildActivity(DetailActivity::class.java).setup().get()

    /**
     * Pops the next started intent. It returns null once none are left, which is what the
     * empty-link check relies on.
     */
    private fun started(): Intent? = shadowOf(app).nextStartedActivity

    /**
     * Asserts that the next start is a chooser and returns the intent the chooser offers.
     */
    private fun chosen(): Intent = started()!!.let {
        assertEquals(Intent.ACTION_CHOOSER, it.action)
        it.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    /**
     * The download and overlay appear asynchronously. This idles the looper, then polls until get
     * gives a non-null value or 10 s pass.
     */
    private fun <T : Any> await(get: () -> T?): T {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            idle()
            get()?.let { return it }
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
        }
    }

    // Not closed: closing a ParcelFileDescriptor needs java.io opened to Robolectric (no --add-opens here).
    private fun read(uri: Uri) = app.contentResolver.openInputStream(uri)!!.readBytes()

    /**
     * A downloaded file must be opened through the external provider, with the pdf type, both read
     * and write grants, and content equal to bytes.
     */
    private fun assertOpened(intent: Intent) {
        val grants = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        // Masking with grants ignores any other flags set on the intent.
        assertEquals(listOf(authority, "application/pdf", grants), listOf(intent.data!!.authority, intent.type, intent.flags and grants))
        assertArrayEquals(bytes, read(intent.data!!))
    }

    /**
     * Until the loadingOverlay fragment exists and has a view, the expression gives null and await
     * keeps polling.
     */
    private fun overlay(a: DetailActivity): View =
        await { (a.supportFragmentManager.findFragmentByTag("loadingOverlay") as BlockingDialog?)?.view }

    /**
     * Test files go in the cache dir, which is also where the provider puts its temp files (see
     * shareableCopies).
     */
    private fun cached(name: String) = java.io.File(app.cacheDir, name)

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    // FileProvider keeps its roots in a static cache, which would hold an earlier test's cache dir.
    @Before
    fun clearFileProviderRoots() = ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()

    @Test
    fun openFileStartsViewerOrChooser() {
        // With a single viewer the intent is started directly. After handler(1) adds a second
        // viewer, the same call goes through a chooser.
        handler(0)
        SpencerFileManager.openFile(app, pdf)
        val direct = started()!!
        assertEquals(listOf(Intent.ACTION_VIEW, pdfUrl, "application/pdf"), listOf(direct.action, direct.dataString, direct.type))
        handler(1)
        SpencerFileManager.openFile(app, pdf)
        assertEquals(pdfUrl, chosen().dataString)
    }

    @Test
    fun officeUnknownTypesAndLinksOpenAsWebsite() {
        val docx = "https://files.test/a.docx?sig=1"
        // A docx with no mime type opens as a web page: a web viewer URL whose src is the original
        // link, URL-encoded.
        SpencerFileManager.openFile(app, File("a.docx", docx, null, "docx"))
        assertEquals("https://view.officeapps.live.com/op/view.aspx?src=" + URLEncoder.encode(docx, "UTF-8"), chosen().dataString)
        SpencerFileManager.openFile(app, File("page", "example.test/page.zzq", null, "zzq"))
        assertEquals("http://example.test/page.zzq", chosen().dataString)
        // mailto links become ACTION_SENDTO and tel links become ACTION_DIAL, each started
        // directly with no chooser.
        SpencerFileManager.openWebsite(app, "mail", "mailto:a@b.test")
        assertEquals(listOf(Intent.ACTION_SENDTO, "mailto:a@b.test"), started()!!.let { listOf(it.action, it.dataString) })
        SpencerFileManager.openWebsite(app, "call", "tel:+3212")
        assertEquals(listOf(Intent.ACTION_DIAL, "tel:+3212"), started()!!.let { listOf(it.action, it.dataString) })
        // An empty link starts nothing.
        SpencerFileManager.openWebsite(app, "none", "")
        assertNull(started())
        assertEquals("1.5 kB", SpencerFileManager.calculateFileSize(app, 1500))
    }

    @Test
    fun noHandlerOrHoneywellDownloadsAndOpens() {
        // No viewer is registered yet, so openFile downloads through the observable and opens the
        // local copy through the provider.
        val a = activity()
        SpencerFileManager.openFile(a, pdf, request())
        assertOpened(await { started() })
        handler(0)
        // A viewer now exists, but with the manufacturer value set below, openMedia still takes
        // the download path. The real value is restored in finally so later tests see it.
        val maker = Build.MANUFACTURER
        ReflectionHelpers.setStaticField(Build::class.java, "MANUFACTURER", "Honeywell")
        try {
            SpencerFileManager.openMedia(a, Media("report.pdf", pdfUrl, "application/pdf"), request())
            assertOpened(await { started() })
        } finally {
            ReflectionHelpers.setStaticField(Build::class.java, "MANUFACTURER", maker)
        }
    }

    @Test
    fun noViewerOrFailedDownloadShowsOverlayWithRetry() {
        val a = activity()
        // With checkActivities on, starting an activity that nothing resolves throws. Opening the
        // download therefore fails, and the overlay shows the unsupported-type message.
        shadowOf(app).checkActivities(true)
        SpencerFileManager.openFile(a, pdf, request())
        var view = overlay(a)
        // The {{extension}} placeholder in the template receives the extension with its dot.
        val unsupported = app.getString(R.string.core_file_unsupported_description_known_filetype).replace("{{extension}}", ".pdf")
        assertEquals(listOf(app.getString(R.string.core_file_unsupported_title), unsupported),
            listOf(view.text(R.id.txt_blocking_title), view.text(R.id.txt_blocking_message)))
        // With the check off, the retry button opens the file normally.
        shadowOf(app).checkActivities(false)
        view.findViewById<Button>(R.id.btn_blocking_retry).performClick()
        assertOpened(await { started() })

        var calls = 0
        // The first subscription fails with IOException and later ones succeed. The overlay shows
        // the no-connection title, and retry subscribes again.
        SpencerFileManager.openFile(a, pdf, Observable.defer { if (calls++ == 0) Observable.error(IOException()) else request() })
        view = overlay(a)
        assertEquals(app.getString(R.string.core_error_no_connection_title), view.text(R.id.txt_blocking_title))
        view.findViewById<Button>(R.id.btn_blocking_retry).performClick()
        assertOpened(await { started() })
    }

    @Test
    @Config(shadows = [DupShadow::class])
    fun uploadPrepResizesRotatesOrCopies() {
        val jpeg = cached("photo.jpg")
        // A 4000x3000 JPEG tagged with EXIF orientation 6, which means rotate 90 degrees
        // clockwise.
        jpeg.outputStream().use { Bitmap.createBitmap(4000, 3000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        ExifInterface(jpeg.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6"); saveAttributes() }
        val photo = FileUploadPrep.createFileForUpload(app, Uri.fromFile(jpeg))!!
        assertEquals(listOf("image/jpeg", "photo.jpg"), listOf(photo.mimeType, photo.originalFileName))
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(photo.file.path, bounds)
        // The image is scaled so its long side becomes 1920: 4000x3000 times 0.48 gives 1920x1440.
        // The rotation then swaps width and height, giving 1440x1920 in both the returned bitmap
        // and the written file.
        assertEquals(listOf(1440, 1920, 1440, 1920), listOf(photo.bitmap!!.width, photo.bitmap!!.height, bounds.outWidth, bounds.outHeight))

        val png = cached("icon.png")
        png.outputStream().use { Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val text = cached("notes.txt").apply { writeText("hello") }
        // PNG and plain text are copied byte for byte, with their mime types read from the
        // extension.
        for ((source, mime) in listOf(png to "image/png", text to "text/plain")) {
            val copy = FileUploadPrep.createFileForUpload(app, Uri.fromFile(source))!!
            assertEquals(mime, copy.mimeType)
            assertArrayEquals(source.readBytes(), copy.file.readBytes())
        }
        val unknown = cached("data.zzq").apply { writeText("?") }
        // An extension with no known mime type gives null instead of a file.
        assertNull(FileUploadPrep.createFileForUpload(app, Uri.fromFile(unknown)))
    }

    @Test
    fun uploadToAzurePutsBlob() {
        val file = ExternalFileProvider.createShareableTempFile(app, response(), ".pdf")
        val results = mutableListOf<Any>()
        // Uploads from a file path. The server stores the blob by path, so the sig query is not
        // part of its key.
        SpencerFileManager.uploadFileToAzure(URI("${server.baseUrl}/blobs/c/path.pdf?sig=s"), file.path, { results.add("path") }, { results.add(it) })
        val content = URI(ExternalFileProvider.createSharableUri(app, file).toString())
        // The same upload, reading from a content URI made by the provider.
        SpencerFileManager.uploadFileToAzure(app, URI("${server.baseUrl}/blobs/c/uri.pdf?sig=s"), content, { results.add("uri") }, { results.add(it) })
        // A URI with no host fails, and only the error callback runs; "bad" must not appear in
        // results.
        SpencerFileManager.uploadFileToAzure(URI("no-host/blobs/c/x.pdf"), file.path, { results.add("bad") }, { results.add("error") })
        // a stream whose available() reports only its first part
        val split = Uri.parse("content://upload.test/split.pdf")
        shadowOf(app.contentResolver).registerInputStream(split, SequenceInputStream(bytes.inputStream(0, 4), bytes.inputStream(4, bytes.size - 4)))
        SpencerFileManager.uploadFileToAzure(app, URI("${server.baseUrl}/blobs/c/split.pdf?sig=s"), URI("$split"), { results.add("split") }, { results.add(it) })
        // There is no await here, because each callback is expected to have run before its upload
        // call returns. All stored blobs must hold the full bytes, including the split stream's.
        assertEquals(listOf("path", "uri", "error", "split"), results)
        assertArrayEquals(bytes, server.blobs["/blobs/c/path.pdf"])
        assertArrayEquals(bytes, server.blobs["/blobs/c/uri.pdf"])
        assertArrayEquals(bytes, server.blobs["/blobs/c/split.pdf"])
    }

    @Test
    fun shareableCopies() {
        // An empty temp file with the given suffix, created in the cache dir.
        val plain = ExternalFileProvider.createShareableTempFile(app, ".txt")
        assertTrue(plain.name.endsWith(".txt") && plain.parentFile == app.cacheDir)
        // With no suffix passed, the extension comes from the Content-Disposition filename.
        val named = ExternalFileProvider.createShareableTempFile(app, response("Content-Disposition", "attachment; filename=\"q3.xlsx\""))
        assertTrue(named.name.endsWith(".xlsx"))
        assertArrayEquals(bytes, named.readBytes())
        val csv = ExternalFileProvider.createShareableTempFile(app, response(), ".csv")
        val uri = ExternalFileProvider.createSharableUri(app, csv)
        assertEquals(authority, uri.authority)
        assertArrayEquals(bytes, read(uri))
        // Both overloads, File and path, must return a new URI distinct from the shareable one.
        // That URI keeps the .csv suffix and the same bytes.
        for (copy in listOf(ExternalFileProvider.copyFileToContent(app, csv), ExternalFileProvider.copyFileToContent(app, csv.path))) {
            assertTrue(copy != uri && copy.path!!.endsWith(".csv"))
            assertArrayEquals(bytes, read(copy))
        }
    }
}
