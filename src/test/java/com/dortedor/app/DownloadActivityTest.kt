/*
 * Checks the downloads screen against Robolectric's shadow DownloadManager. Each test queues
 * requests through enqueue, sets their status and byte counts on the shadow, and then opens the
 * screen, which shows one row per request. Rows are read by laying the RecyclerView out in rows.
 * The tests cover progress refreshed each second, offline play of a finished file, retry of a
 * failed one, and a selection mode entered by long press that back leaves before the screen
 * finishes.
 */
package com.dortedor.app

import android.app.DownloadManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.view.View
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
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
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DownloadActivityTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val dm get() = app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

    @Test
    fun downloadsShowProgressEachSecondAFinishedOnePlaysOfflineAndAFailedOneRestarts() {
        // 512 of 2048 bytes shows as 25%.
        val running = enqueue("Alpha", DownloadManager.STATUS_RUNNING, 2048, 512)
        enqueue("Beta", DownloadManager.STATUS_SUCCESSFUL, 1024, 1024)
        val failed = enqueue("Gamma", DownloadManager.STATUS_FAILED)
        // HomeActivity's Downloads row starts the screen without extras.
        val activity = Robolectric.buildActivity(DownloadActivity::class.java, Intent(app, DownloadActivity::class.java)).setup().get()
        val rv = activity.findViewById<RecyclerView>(R.id.rv_downloads)
        assertEquals(listOf("Alpha: Downloading 25%", "Beta: Completed · Tap to play", "Gamma: Failed · Tap to retry"),
            rows(rv).map { text(it, R.id.tv_file_name) + ": " + text(it, R.id.tv_status) })
        assertEquals(25, rows(rv)[0].findViewById<ProgressBar>(R.id.progress_bar).progress)

        // 1536 of 2048 is 75%, and one idle second lets the screen's periodic refresh pick it up.
        shadowOf(shadowOf(dm).getRequest(running)).bytesSoFar = 1536
        TestData.idle(1000)
        assertEquals("Downloading 75%", text(rows(rv)[0], R.id.tv_status))

        // A completed row plays the local file offline, titled with the download's title.
        rows(rv)[1].performClick()
        val play = shadowOf(app).nextStartedActivity
        assertEquals(TvVideoPlayerActivity::class.java.name, play.component?.className)
        // The play URL ends with the destination subpath given in enqueue.
        assertTrue(play.getStringExtra("videoUrl")!!.endsWith("Omnix/Beta.mp4"))
        assertEquals("Beta", play.getStringExtra("videoTitle"))
        assertTrue(play.getBooleanExtra("is_offline", false))

        // A failed row asks first. Confirming removes the old request and queues it again, so the
        // count stays three and the row keeps its place.
        rows(rv)[2].performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Download Failed. Retry?", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestData.idle()
        assertNull(shadowOf(dm).getRequest(failed))
        assertEquals(3, shadowOf(dm).requestCount)
        assertEquals(listOf("Alpha", "Beta", "Gamma"), rows(rv).map { text(it, R.id.tv_file_name) })
    }

    @Test
    fun aLongPressSelectsBackLeavesSelectionFirstAndAConfirmedBulkDeleteRemoves() {
        enqueue("Alpha", DownloadManager.STATUS_SUCCESSFUL)
        enqueue("Beta", DownloadManager.STATUS_SUCCESSFUL)
        enqueue("Gamma", DownloadManager.STATUS_RUNNING)
        val activity = Robolectric.buildActivity(DownloadActivity::class.java, Intent(app, DownloadActivity::class.java)).setup().get()
        val rv = activity.findViewById<RecyclerView>(R.id.rv_downloads)
        val title = activity.findViewById<TextView>(R.id.toolbar_title)

        // The long press enters selection with row 0 checked, and a plain tap then toggles row 2
        // instead of opening it.
        rows(rv)[0].performLongClick()
        rows(rv)[2].performClick()
        assertEquals("2 Selected", title.text.toString())
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(listOf(true, false, true), rows(rv).map { it.findViewById<CheckBox>(R.id.checkbox_select).isChecked })

        // The toolbar back button leaves selection mode and hides the checkboxes without
        // finishing.
        activity.findViewById<View>(R.id.btn_back).performClick()
        assertEquals("Downloads", title.text.toString())
        assertFalse(activity.isFinishing)
        assertEquals(View.GONE, rows(rv)[0].findViewById<View>(R.id.checkbox_select).visibility)

        rows(rv)[0].performLongClick()
        rows(rv)[2].performClick()
        // Bulk delete asks with the item count, and on confirmation removes Alpha and Gamma and
        // leaves selection mode.
        activity.findViewById<View>(R.id.btn_bulk_delete).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Delete 2 items?", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestData.idle()
        assertEquals(listOf("Beta"), rows(rv).map { text(it, R.id.tv_file_name) })
        assertEquals("Downloads", title.text.toString())

        // With no selection left, system back finishes the screen.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    /** Queues a download as the detail screen does, then gives it the state DownloadManager would report. */
    private fun enqueue(title: String, status: Int, total: Long = 0, soFar: Long = 0): Long {
        // The localhost URL is never fetched, because only the shadow records the request.
        val id = dm.enqueue(DownloadManager.Request(Uri.parse("http://localhost/$title.mp4")).setTitle(title)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "Omnix/$title.mp4"))
        // Status and byte counts are set on the shadow request, which is where the screen's values
        // come from.
        shadowOf(shadowOf(dm).getRequest(id)).apply { this.status = status; totalSize = total; bytesSoFar = soFar }
        return id
    }

    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

    private fun rows(rv: RecyclerView): List<View> {
        // 1080 wide by 4000 tall lays all three rows out as children.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 4000)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }
}
