/*
 * Turns UI requests into DownloadService Intents, each carrying an action string and the row id,
 * and reads the download list from Room as LiveData. Starting a download first checks the database
 * on an IO coroutine and inserts a QUEUED row only for a URL it has not seen. Database and
 * service-start failures are caught and shown as a long Toast.
 */
package com.dortedor.app.downloader

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper

import androidx.lifecycle.LiveData

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DownloadRepository(context: Context) {

    private val db = DownloadDatabase.getDatabase(context)
    private val dao = db.downloadDao()
    private val appContext = context.applicationContext

    val allDownloads: LiveData<List<DownloadEntity>> = dao.getAllDownloads()

    fun startDownload(url: String, title: String, imageUrl: String) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Agar already exist hai toh resume karo
                val existing = dao.getDownloadByUrl(url)
                // A URL already stored, in any status, is resumed by its id rather than queued
                // again, so each URL keeps a single row.
                if (existing != null) {
                    resumeDownload(existing.id)
                    return@launch
                }

                val download = DownloadEntity(
                    url = url,
                    title = title,
                    fileName = "",
                    filePath = "",
                    imageUrl = imageUrl,
                    status = "QUEUED"
                )

                // The row is inserted before the service starts, so the generated id sent as
                // EXTRA_ID already exists when the service looks it up.
                val id = dao.insert(download)

                val intent = Intent(appContext, DownloadService::class.java).apply {
                    action = "ACTION_START"
                    putExtra("EXTRA_ID", id)
                    putExtra("EXTRA_URL", url)
                    putExtra("EXTRA_TITLE", title)
                }

                startServiceSafe(intent)

            } catch (e: Exception) {
                e.printStackTrace()
                showError("DB/Launch Error: ${e.message}")
            }
        }
    }

    fun pauseDownload(id: Long) {
        val intent = Intent(appContext, DownloadService::class.java).apply {
            action = "ACTION_PAUSE"
            putExtra("EXTRA_ID", id)
        }
        startServiceSafe(intent)
    }

    fun resumeDownload(id: Long) {
        val intent = Intent(appContext, DownloadService::class.java).apply {
            action = "ACTION_RESUME"
            putExtra("EXTRA_ID", id)
        }
        startServiceSafe(intent)
    }

    fun deleteDownload(id: Long) {
        val intent = Intent(appContext, DownloadService::class.java).apply {
            action = "ACTION_CANCEL"
            putExtra("EXTRA_ID", id)
        }
        startServiceSafe(intent)
    }

    private fun startServiceSafe(intent: Intent) {
        try {
            // API 26 and later use startForegroundService, while earlier versions use plain
            // startService. A thrown exception, such as a rejected start, is reported here and not
            // passed on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                appContext.startForegroundService(intent)
            } else {
                appContext.startService(intent)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            showError("Cannot start service: ${e.message}")
        }
    }

    private fun showError(msg: String) {
        // The Toast is posted to the main looper because callers may be running on an IO thread.
        Handler(Looper.getMainLooper()).post {
            android.widget.Toast.makeText(appContext, msg, android.widget.Toast.LENGTH_LONG).show()
        }
    }
}
