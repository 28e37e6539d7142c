/*
 * Lists every entry the system download manager reports and refreshes the list about once a second
 * while the screen is in the foreground. Each refresh queries the manager and builds
 * SystemDownload rows with percent progress. Running downloads also get a speed, computed against
 * the byte count from the previous refresh kept in downloadSpeedMap. The rows then go to
 * DownloadAdapter. Tapping a row plays a finished file, or offers to remove and re-enqueue a
 * failed or paused one. Selection mode in the adapter drives the toolbar title, back handling and
 * bulk deletion through the manager.
 */
package com.dortedor.app

import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dortedor.app.adapter.DownloadAdapter
import com.dortedor.app.adapter.SystemDownload
import java.text.DecimalFormat

class DownloadActivity : AppCompatActivity() {

    private lateinit var rvDownloads: RecyclerView
    private lateinit var adapter: DownloadAdapter

    // Handler for the "Timer"
    private val updateHandler = Handler(Looper.getMainLooper())
    // Speed calculation map
    // We need to store the previous bytes and timestamp to calculate speed
    // Map<DownloadID, Pair<Bytes, Timestamp>>
    private val downloadSpeedMap = HashMap<Long, Pair<Long, Long>>()
    /**
     * Re-posts itself after each refresh, so once started it keeps running until stopPolling
     * removes it. Each cycle lasts one second plus the time the refresh takes.
     */
    private val updateRunnable = object : Runnable {
        override fun run() {
            refreshList()
            // Poll every second
            updateHandler.postDelayed(this, 1000)
        }
    }

    // Views
    private lateinit var btnBulkDelete: View
    private lateinit var toolbarTitle: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.statusBarColor = android.graphics.Color.TRANSPARENT
        // With decor fitting turned off, the layout draws under the system bars, which is why the
        // status bar is made transparent above.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        setContentView(R.layout.activity_download)

        // Init Views
        toolbarTitle = findViewById(R.id.toolbar_title)
        btnBulkDelete = findViewById(R.id.btn_bulk_delete)

        // Handle Back Button (Custom Logic)
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // While items are being selected, back only clears the selection. Otherwise the
            // callback disables itself and dispatches again, so the next handler in line, the
            // default finish, runs.
            override fun handleOnBackPressed() {
                // If in selection mode, exit selection mode instead of finishing activity
                if (::adapter.isInitialized && adapter.isSelectionMode()) {
                    adapter.clearSelection()
                } else {
                    // Normal behavior
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        })

        // Goes through the dispatcher so the toolbar button follows the same selection-aware rule
        // as the system back gesture.
        findViewById<View>(R.id.btn_back).setOnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }

        rvDownloads = findViewById(R.id.rv_downloads)
        rvDownloads.layoutManager = LinearLayoutManager(this)

        // Starts empty, and the first rows arrive from refreshList in onResume. The first lambda
        // receives a tapped row. The second gets the selection flag and count and puts them in the
        // toolbar title, so a count of 3 shows "3 Selected".
        adapter = DownloadAdapter(emptyList(),
            { handleDownloadAction(it) },
            { isSelection, count ->
                if (isSelection) {
                    // Change to "Selected Mode" UI
                    btnBulkDelete.visibility = View.VISIBLE
                    toolbarTitle.text = "$count Selected"
                } else {
                    // Revert to Normal UI
                    btnBulkDelete.visibility = View.VISIBLE
                    toolbarTitle.text = "Downloads"
                }
            }
        )

        rvDownloads.adapter = adapter

        // Bulk Delete Button
        btnBulkDelete.setOnClickListener {
            // One button both enters selection mode and deletes: with items selected it asks for
            // confirmation, and with none selected it leaves the mode.
            if (adapter.isSelectionMode()) {
                val count = adapter.getSelectedIds().size
                if (count > 0) {
                    // Confirmation Dialog for Bulk Delete
                    AlertDialog.Builder(this, R.style.Theme_Omnix_Dialog_Alert)
                        .setTitle("Delete Downloads")
                        .setMessage("Delete $count items?")
                        .setPositiveButton("Delete") { _, _ ->
                            val dm = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
                            // Reads the selection again when Delete is pressed, so the ids removed
                            // are those selected at confirm time. Clearing the selection and
                            // refreshing then drop the removed rows from the list.
                            for (id in adapter.getSelectedIds()) {
                                dm.remove(id)
                            }
                            adapter.clearSelection()
                            refreshList()
                        }
                        .setNegativeButton("Cancel", null)
                        .show()
                } else {
                    // If 0 selected, exit mode
                    adapter.enableSelectionMode(false)
                }
            } else {
                adapter.enableSelectionMode(true)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Polling runs only while the screen is visible, and onPause cancels it, so no refresh
        // touches the UI in the background.
        startPolling()
    }

    override fun onPause() {
        super.onPause()
        stopPolling()
    }

    /**
     * Refreshes at once, then removes any queued run before posting a new one, so repeated resumes
     * never leave two polling loops running.
     */
    private fun startPolling() {
        refreshList()
        stopPolling()
        updateHandler.postDelayed(updateRunnable, 1000)
    }

    private fun stopPolling() {
        updateHandler.removeCallbacks(updateRunnable)
    }

    /**
     * Rebuilds the whole list from an unfiltered query on every call. Only the speed samples carry
     * over from one call to the next.
     */
    private fun refreshList() {
        val dm = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
        val query = DownloadManager.Query()
        val cursor = dm.query(query)
        val list = ArrayList<SystemDownload>()
        val currentTime = System.currentTimeMillis()

        // Temporary map to store this frame's data
        val currentSpeedMap = HashMap<Long, Pair<Long, Long>>()

        // An empty cursor skips the loop and yields an empty list, which switches the screen to
        // the empty state below.
        if (cursor.moveToFirst()) {
            do {
                val id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID))
                // A missing title or remote URI falls back to a default, while localUri is passed
                // on as it is and may be null.
                val title = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE)) ?: "Unknown"
                val status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                val reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON))
                val total = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                val current = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                val uriStr = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI)) ?: ""
                val localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))

                // Gives an integer percent rounded down, so 512 of 2048 bytes gives 25. A total of
                // zero or less shows 0 rather than dividing.
                val progress = if (total > 0) ((current * 100) / total).toInt() else 0

                // --- SPEED CALCULATION LOGIC ---
                var speedString = ""

                // Only running downloads get a speed and a new sample. A download that pauses
                // drops out of the map, so when it runs again it shows no speed for its first
                // refresh.
                if (status == DownloadManager.STATUS_RUNNING) {
                    val lastData = downloadSpeedMap[id]

                    if (lastData != null) {
                        val lastBytes = lastData.first
                        val lastTime = lastData.second

                        val timeDiff = currentTime - lastTime // ms
                        val bytesDiff = current - lastBytes   // bytes

                        // A zero interval or a shrinking byte count gives no speed, avoiding a
                        // division by zero or a negative value. For example, 1,048,576 more bytes
                        // over 1,000 ms gives 1,048,576 B/s, shown as "1 MB/s".
                        if (timeDiff > 0 && bytesDiff >= 0) {
                            // Speed (bytes/sec) = (bytesDiff * 1000) / timeDiff
                            val bytesPerSec = (bytesDiff * 1000) / timeDiff
                            speedString = formatSpeed(bytesPerSec)
                        }
                    }

                    // Update the map for the next cycle
                    currentSpeedMap[id] = Pair(current, currentTime)
                }

                list.add(SystemDownload(id, title, status, progress, total, current, uriStr, localUri, speedString, reason))
            } while (cursor.moveToNext())
        }
        cursor.close()

        // Update the class-level map
        downloadSpeedMap.clear()
        // Replacing the map with this refresh's samples drops the entries of downloads that are no
        // longer running or no longer listed.
        downloadSpeedMap.putAll(currentSpeedMap)

        adapter.updateData(list)

        // Looked up as nullable, so a layout without the empty-state view still switches the
        // list's visibility.
        val emptyState = findViewById<View?>(R.id.empty_state_container)
        if (list.isEmpty()) {
            emptyState?.visibility = View.VISIBLE
            rvDownloads.visibility = View.GONE
        } else {
            emptyState?.visibility = View.GONE
            rvDownloads.visibility = View.VISIBLE
        }
    }

    /**
     * Picks the unit from the base-1024 logarithm. For example, 1536 B/s gives digitGroups 1 and
     * 1536 / 1024 = 1.5, shown as "1.5 KB/s". The pattern keeps at most one decimal and groups
     * thousands.
     */
    private fun formatSpeed(bytesPerSec: Long): String {
        if (bytesPerSec <= 0) return "0 B/s"
        val units = arrayOf("B/s", "KB/s", "MB/s", "GB/s")
        val digitGroups = (Math.log10(bytesPerSec.toDouble()) / Math.log10(1024.0)).toInt()
        return DecimalFormat("#,##0.#").format(bytesPerSec / Math.pow(1024.0, digitGroups.toDouble())) + " " + units[digitGroups]
    }

    private fun handleDownloadAction(download: SystemDownload) {
        // The status on the row is the one from the last refresh, so a download that has just
        // finished acts as running until the next poll.
        when (download.status) {
            DownloadManager.STATUS_SUCCESSFUL -> openVideoPlayer(download)
            DownloadManager.STATUS_FAILED -> showRestartDialog(download, "Download Failed. Retry?")
            DownloadManager.STATUS_PAUSED -> {
                val reason = getReasonText(download.reason)
                showRestartDialog(download, "Download Paused ($reason). Restart?")
            }
            else -> { /* Running/Pending */ }
        }
    }

    /**
     * Maps the manager's known pause reasons to labels, and shows any other code raw, as "Reason:
     * n".
     */
    private fun getReasonText(reason: Int): String = when (reason) {
        DownloadManager.PAUSED_QUEUED_FOR_WIFI -> "Waiting for WiFi"
        DownloadManager.PAUSED_WAITING_FOR_NETWORK -> "Waiting for Network"
        DownloadManager.PAUSED_WAITING_TO_RETRY -> "Waiting to Retry"
        DownloadManager.PAUSED_UNKNOWN -> "Unknown"
        else -> "Reason: $reason"
    }

    private fun showRestartDialog(download: SystemDownload, message: String) {
        AlertDialog.Builder(this, R.style.Theme_Omnix_Dialog_Alert)
            .setTitle("Restart Download")
            .setMessage(message)
            .setPositiveButton("Restart") { _, _ ->
                restartDownload(download)
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Removes the old entry first, then enqueues a new request for the same remote URI, saved to a
     * subfolder of the public Downloads directory under the title plus ".mp4". The new download
     * gets a new id, so the old row and its speed sample disappear on the refresh.
     */
    private fun restartDownload(download: SystemDownload) {
        val dm = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
        dm.remove(download.id)

        try {
            val uri = Uri.parse(download.uri)
            val request = DownloadManager.Request(uri)
                .setTitle(download.title)
                .setDescription("Downloading ${download.title}")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "Omnix/${download.title}.mp4")
                .setAllowedOverMetered(true)
                .setAllowedOverRoaming(true)

            dm.enqueue(request)
            refreshList()
        } catch (_: Exception) { }
    }

    /**
     * Sends the stored local URI as a string to TvVideoPlayerActivity, along with the title and
     * is_offline set to true. Any exception while building or starting the intent is caught, and
     * nothing opens.
     */
    private fun openVideoPlayer(download: SystemDownload) {
        try {
            val uri = Uri.parse(download.localUri)
            val intent = Intent(this, TvVideoPlayerActivity::class.java)
            intent.putExtra("videoUrl", uri.toString())

            intent.putExtra("videoTitle", download.title)
            intent.putExtra("is_offline", true)
            startActivity(intent)
        } catch (_: Exception) { }
    }
}
