/*
 * Tests what happens when the first book row in MainActivity is tapped. A file named math1 in the
 * app's external Downloads directory counts as downloaded and is opened at once, either in an
 * installed PDF viewer or in PdfActivity. Without it a dialog asks first; a positive answer queues
 * a DownloadManager request, and the completion broadcast, sent by hand here, decides whether the
 * book opens. The helpers from Host.kt start the app and drain the main looper, and
 * MobileAds.failLoads is global state every test resets.
 */
package com.brimedor.aleksandrp.schoolbookslevel_4

import android.Manifest
import android.app.DownloadManager
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Environment
import android.support.v7.widget.RecyclerView
import android.widget.ImageView
import com.brimedor.aleksandrp.schoolbookslevel_4.ui.activity.MainActivity
import com.brimedor.aleksandrp.schoolbookslevel_4.ui.activity.PdfActivity
import com.brimedor.aleksandrp.schoolbookslevel_4.utils.STATIC_PARAMS
import com.google.android.gms.ads.MobileAds
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Opening, downloading and reading a book, on the first row, "Математика", whose file is named math1. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BooksTest {
    /**
     * failLoads lives in an object, so without this reset a test that sets it would make ad loads
     * fail in every later test.
     */
    @After
    fun reset() {
        MobileAds.failLoads = false
    }

    /**
     * The file the app downloads to and reads from; writing a PDF here before the tap makes the
     * book count as downloaded.
     */
    private fun book() = File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "math1")

    /** A small real PDF of two pages, each a black square in its middle. */
    private fun writePdf(file: File) = PDDocument().use { document ->
        repeat(2) {
            val page = PDPage()
            document.addPage(page)
            // On PDFBox's default Letter page of 612 by 792 points the square spans x 200 to 400
            // and y 300 to 500, so it covers the page centre at 306, 396 that
            // pdfActivityShowsThePages checks.
            PDPageContentStream(document, page).use { it.addRect(200f, 300f, 200f, 200f); it.fill() }
        }
        document.save(file)
    }

    private fun tapFirstRow(granted: Boolean = true): MainActivity {
        // Granted before start because MainActivity asks for this permission when it starts; with
        // granted false the tap shows no dialog.
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val activity = startApp()
        rows(activity)[0].performClick()
        // Runs the work posted by the click, so a dialog or started activity is visible to the
        // asserts.
        idle()
        return activity
    }

    private fun answer(button: Int) {
        // Clicks the given button of the dialog shown last, then lets its handler's posted work
        // run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
        idle()
    }

    private fun downloads(activity: MainActivity) = shadowOf(activity.getSystemService(DownloadManager::class.java))

    private fun complete(activity: MainActivity, status: Int) {
        // The status set here is what the app reads when it handles the broadcast.
        shadowOf(downloads(activity).getRequest(0)).setStatus(status)
        val receiver = shadowOf(activity.application).registeredReceivers
            .single { it.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE) }.broadcastReceiver
        // Calls the receiver the activity registered for ACTION_DOWNLOAD_COMPLETE directly, with
        // the same id 0 that getRequest(0) looked up.
        receiver.onReceive(activity, Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L))
    }

    /**
     * nextStartedActivity takes the next started intent off the queue, so null comes back when
     * nothing started or something other than PdfActivity did.
     */
    private fun startedPdfActivity(activity: MainActivity): Intent? =
        shadowOf(activity).nextStartedActivity?.takeIf { it.component?.className == PdfActivity::class.java.name }

    @Test
    fun downloadedBookOpensInPdfActivityWithoutViewer() {
        writePdf(book())
        val activity = tapFirstRow()
        // A present file skips the download dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(book().path, startedPdfActivity(activity)!!.getStringExtra(STATIC_PARAMS.PATH_FILE))
    }

    @Test
    fun downloadedBookOpensInInstalledViewer() {
        val app = RuntimeEnvironment.getApplication()
        // Registers a made-up activity that handles ACTION_VIEW for application/pdf with the
        // default category, so the app finds a viewer and sends the book there instead of to
        // PdfActivity.
        val viewer = ComponentName("pdf.viewer", "pdf.viewer.View")
        shadowOf(app.packageManager).addActivityIfNotPresent(viewer)
        shadowOf(app.packageManager).addIntentFilterForActivity(viewer,
            IntentFilter(Intent.ACTION_VIEW, "application/pdf").apply { addCategory(Intent.CATEGORY_DEFAULT) })
        writePdf(book())
        val view = shadowOf(tapFirstRow()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The book is shared through a content URI of the provider named after the package plus
        // ".provider", and the flag below lets the viewer read it.
        assertEquals("content://${app.packageName}.provider/downloads/math1", view.dataString)
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun yesWatchesTheVideoThenDownloadsAndOpens() {
        val activity = tapFirstRow()
        assertEquals("Скачать книгу", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        // With ads loading normally the positive answer goes through the rewarded video first,
        // whose callbacks run at once, and only then is the request queued.
        answer(DialogInterface.BUTTON_POSITIVE)
        assertEquals(1, downloads(activity).requestCount)
        val request = shadowOf(downloads(activity).getRequest(0))
        assertEquals(STATIC_PARAMS.API_BASE_URL + "math1", request.uri.toString())
        assertEquals(book().path, request.destination.path)
        // A successful download closes the progress dialog and opens the file in PdfActivity, as
        // no viewer is registered.
        complete(activity, DownloadManager.STATUS_SUCCESSFUL)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(book().path, startedPdfActivity(activity)!!.getStringExtra(STATIC_PARAMS.PATH_FILE))
    }

    @Test
    fun failedDownloadOpensNothing() {
        val activity = tapFirstRow()
        answer(DialogInterface.BUTTON_POSITIVE)
        // On failure the progress dialog still closes, but nothing is started.
        complete(activity, DownloadManager.STATUS_FAILED)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertNull(startedPdfActivity(activity))
    }

    @Test
    fun withoutVideoTheDownloadStartsAtOnce() {
        // No rewarded video loads, yet a positive answer must still queue the download.
        MobileAds.failLoads = true
        val activity = tapFirstRow()
        answer(DialogInterface.BUTTON_POSITIVE)
        assertEquals(1, downloads(activity).requestCount)
    }

    @Test
    fun noOrNoPermissionQueuesNothing() {
        // Without the permission the tap shows no dialog; once granted, a second tap shows it and
        // the negative answer must queue nothing.
        val activity = tapFirstRow(granted = false)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        rows(activity)[0].performClick()
        idle()
        answer(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(0, downloads(activity).requestCount)
    }

    @Test
    fun pdfActivityShowsThePages() {
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "book.pdf")
        writePdf(file)
        val intent = Intent(RuntimeEnvironment.getApplication(), PdfActivity::class.java).putExtra(STATIC_PARAMS.PATH_FILE, file.path)
        // setup takes the activity through create, start and resume; idle then lets the
        // RecyclerView lay out and bind its first rows.
        val activity = Robolectric.buildActivity(PdfActivity::class.java, intent).setup().get()
        idle()
        screenshot(activity, "pdf")
        val pages = activity.findViewById<RecyclerView>(R.id.rv_pages)
        assertEquals(2, pages.adapter!!.itemCount)
        val bitmap = ((pages.getChildAt(0) as ImageView).drawable as BitmapDrawable).bitmap
        // The centre of page one's bitmap is black because the square covers the page centre,
        // which shows the page was drawn, scaled and placed.
        assertEquals(Color.BLACK, bitmap.getPixel(bitmap.width / 2, bitmap.height / 2))
        activity.finish()
    }
}
