/*
 * onStartCommand routes each action. start registers one coroutine per row id in jobs, and
 * download streams the response into the file while calls holds its live HTTP call so stopJob can
 * abort it. A job leaves jobs when it finishes, or when a pause or cancel removes it. stopIfIdle
 * then drops the foreground state once jobs is empty. All work runs on the IO dispatcher under a
 * SupervisorJob.
 */
package com.dortedor.app.downloader

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.DecimalFormat
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlin.math.log10
import kotlin.math.pow

/**
 * Runs the Room download queue that DownloadRepository fills. ACTION_START and ACTION_RESUME
 * download the row's URL to its filePath (resuming from the bytes already on disk),
 * ACTION_PAUSE stops and keeps the file, ACTION_CANCEL stops and deletes file and row. Progress,
 * speed and status (DOWNLOADING, PAUSED, COMPLETED, FAILED) are written through DownloadDao once a
 * second. It runs in the foreground while any download is active.
 */
class DownloadService : Service() {

    companion object {
        const val ACTION_START = "ACTION_START"
        const val ACTION_PAUSE = "ACTION_PAUSE"
        const val ACTION_RESUME = "ACTION_RESUME"
        const val ACTION_CANCEL = "ACTION_CANCEL"
        const val EXTRA_ID = "EXTRA_ID"
        const val EXTRA_URL = "EXTRA_URL"
        const val EXTRA_TITLE = "EXTRA_TITLE"

        private const val CHANNEL_ID = "omnix_downloads"
        private const val NOTIFICATION_ID = 4201
    }

    /**
     * SupervisorJob keeps one failed download from cancelling the scope's other children;
     * scope.cancel in onDestroy stops them all.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds an entry only while a download is running and has not been paused or cancelled;
     * stopIfIdle treats an empty map as nothing to do.
     */
    private val jobs = ConcurrentHashMap<Long, Job>()
    /**
     * Lets stopJob cancel a blocking execute or read, which coroutine cancellation alone does not
     * interrupt.
     */
    private val calls = ConcurrentHashMap<Long, Call>()
    /**
     * Volatile because onStartCommand writes it on the main thread while stopIfIdle reads it on IO
     * threads.
     */
    @Volatile private var lastStartId = 0
    private lateinit var dao: DownloadDao
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()

    /**
     * The service is only started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        dao = DownloadDatabase.getDatabase(this).downloadDao()
        // Notification channels exist only from Android O; NotificationCompat ignores the channel
        // id on earlier versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Downloads", NotificationManager.IMPORTANCE_LOW)
            )
        }
        // Started with startForegroundService, so it must enter the foreground at once.
        startForeground(NOTIFICATION_ID, buildNotification("Downloads", 0, true))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        lastStartId = startId
        // A missing id becomes -1, which start rejects as below zero.
        val id = intent?.getLongExtra(EXTRA_ID, -1L) ?: -1L
        when (intent?.action) {
            ACTION_START, ACTION_RESUME -> start(id)
            // NonCancellable: the state is written even if the service stops meanwhile.
            ACTION_PAUSE -> scope.launch {
                withContext(NonCancellable) {
                    stopJob(id)
                    dao.updateStatus(id, "PAUSED")
                }
                stopIfIdle()
            }
            ACTION_CANCEL -> scope.launch {
                withContext(NonCancellable) {
                    stopJob(id)
                    dao.getDownloadById(id)?.let { if (it.filePath.isNotEmpty()) File(it.filePath).delete() }
                    dao.deleteById(id)
                }
                stopIfIdle()
            }
            else -> scope.launch { stopIfIdle() }
        }
        // START_NOT_STICKY: the system does not recreate the service after killing it, and the
        // rows keep the status last written.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /** Cancels the job and its request, so a stalled read ends at once, then waits for it. */
    private suspend fun stopJob(id: Long) {
        // Removing first makes the job's own finally fail its jobs.remove(id, job), so the pause
        // or cancel handler is the one that calls stopIfIdle.
        val job = jobs.remove(id) ?: return
        job.cancel()
        calls.remove(id)?.cancel()
        // join waits for the finally block and the closed file stream, so the status write or file
        // delete that follows comes after the last write.
        job.join()
    }

    private fun start(id: Long) {
        // A bad id or a start for a running id is dropped. stopIfIdle still runs so that start
        // does not leave the service in the foreground with nothing to do.
        if (id < 0 || jobs[id]?.isActive == true) {
            scope.launch { stopIfIdle() }
            return
        }
        // Each start enters the foreground again, since stopIfIdle may have left it when an
        // earlier queue emptied.
        startForeground(NOTIFICATION_ID, buildNotification("Downloads", 0, true))
        // Registered before it runs, so a quick finish cannot be overwritten by this put.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            try {
                download(id)
            } finally {
                // Cleared whatever the outcome, so stopJob never cancels a request that has
                // already ended.
                calls.remove(id)
                // A paused or cancelled job was removed already, and its handler stops the service.
                if (jobs.remove(id, coroutineContext.job)) stopIfIdle()
            }
        }
        jobs[id] = job
        job.start()
    }

    private suspend fun download(id: Long) {
        // A row deleted before the job ran ends the job without writing anything.
        var entity = dao.getDownloadById(id) ?: return
        if (entity.filePath.isEmpty()) {
            // The repository queues rows without a file: name it after the title.
            val name = entity.title.replace(Regex("[\\\\/:*?\"<>|]"), "_").ifBlank { "download_$id" } + ".mp4"
            // getExternalFilesDir gives null when external storage is unavailable, and the file
            // then goes to internal storage.
            val dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: filesDir
            // For example, the title "A/B: C" becomes A_B_ C.mp4, and a blank title for id 7
            // becomes download_7.mp4. The path is saved at once so a later resume appends to the
            // same file.
            entity = entity.copy(fileName = name, filePath = File(dir, name).absolutePath)
            dao.update(entity)
        }
        val file = File(entity.filePath)
        file.parentFile?.mkdirs()
        // The file length is where a resume starts: a 5,000,000-byte partial file asks for
        // bytes=5000000-.
        var downloaded = if (file.exists()) file.length() else 0L

        val request = Request.Builder().url(entity.url)
        if (downloaded > 0) {
            request.header("Range", "bytes=$downloaded-")
            // If the file changed on the server, If-Range makes it send the whole file again.
            (entity.etag?.takeUnless { it.startsWith("W/") } ?: entity.lastModified)?.let { request.header("If-Range", it) }
        }
        dao.updateStatus(id, "DOWNLOADING")
        try {
            val call = client.newCall(request.build())
            // Stored before execute so stopJob can abort the call while it blocks.
            calls[id] = call
            call.execute().use { response ->
                if (response.code == 416 && downloaded > 0) {
                    // Nothing left to fetch: the file on disk is complete.
                    dao.updateProgress(id, "COMPLETED", downloaded, downloaded, 100, "")
                    return
                }
                if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                val body = response.body ?: throw IOException("Empty response")
                // Any status other than 206 carries the whole file from byte zero, as when the
                // server ignores Range or If-Range no longer matches. The stream below then
                // truncates the file rather than appending.
                if (response.code != 206) downloaded = 0
                // On a 206, contentLength is only the remaining part, so the bytes on disk are
                // added. For example, 5,000,000 kept plus 15,000,000 sent gives 20,000,000. An
                // unknown length gives -1.
                val total = if (body.contentLength() > 0) downloaded + body.contentLength() else -1L
                // Keeps the validators for the next resume's If-Range, holding the earlier ones
                // when the response omits them.
                entity.etag = response.header("ETag") ?: entity.etag
                entity.lastModified = response.header("Last-Modified") ?: entity.lastModified
                entity.status = "DOWNLOADING"
                entity.downloadedBytes = downloaded
                entity.totalSize = total
                dao.update(entity)

                var lastTime = System.currentTimeMillis()
                var lastBytes = downloaded
                // Appends only when resuming; with downloaded at zero the file is truncated.
                FileOutputStream(file, downloaded > 0).use { out ->
                    body.byteStream().use { input ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            // Checked before each chunk so a pause or cancel stops between writes
                            // even while data keeps arriving.
                            coroutineContext.ensureActive()
                            val read = input.read(buffer)
                            if (read < 0) break
                            out.write(buffer, 0, read)
                            downloaded += read
                            val now = System.currentTimeMillis()
                            if (now - lastTime >= 1000) {
                                // This is the speed over the last interval. For example, 3,145,728
                                // bytes in 1,500 ms gives 2,097,152 B/s, shown as 2 MB/s.
                                val speed = formatSpeed((downloaded - lastBytes) * 1000 / (now - lastTime))
                                // With an unknown total, percent stays 0 and the notification is
                                // indeterminate.
                                val percent = if (total > 0) (downloaded * 100 / total).toInt() else 0
                                dao.updateProgress(id, "DOWNLOADING", downloaded, total, percent, speed)
                                notifyProgress(entity.title, percent, total <= 0)
                                lastTime = now
                                lastBytes = downloaded
                            }
                        }
                    }
                }
                // The total is set to the bytes received, which also fills in a length that was
                // unknown.
                dao.updateProgress(id, "COMPLETED", downloaded, downloaded, 100, "")
            }
        } catch (e: Exception) {
            // A pause or cancel ends here as a cancellation, and its handler writes the state;
            // only a real failure is recorded.
            coroutineContext.ensureActive()
            // The next start measures the file on disk itself, so a failed download still resumes
            // from what was written.
            dao.updateProgress(id, "FAILED", downloaded, entity.totalSize, entity.progressPercent, "")
        }
    }

    private fun stopIfIdle() {
        // Reached from job finally blocks and from the pause and cancel handlers, all on IO
        // threads.
        if (jobs.isEmpty()) {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            // A start that came in meanwhile has a newer id, and keeps the service running.
            stopSelf(lastStartId)
        }
    }

    private fun notifyProgress(title: String, percent: Int, indeterminate: Boolean) {
        getSystemService(NotificationManager::class.java)
            ?.notify(NOTIFICATION_ID, buildNotification(title, percent, indeterminate))
    }

    /**
     * setOnlyAlertOnce keeps the once-a-second updates from alerting again, and setOngoing keeps
     * the user from swiping it away.
     */
    private fun buildNotification(title: String, percent: Int, indeterminate: Boolean) =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(title)
            .setContentText(if (indeterminate) "Downloading…" else "Downloading $percent%")
            .setProgress(100, percent, indeterminate)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()

    private fun formatSpeed(bytesPerSec: Long): String {
        if (bytesPerSec <= 0) return "0 B/s"
        val units = arrayOf("B/s", "KB/s", "MB/s", "GB/s")
        // This is the power of 1024 below the rate, capped at GB/s. For example, 1,500 B/s has log
        // base 1024 of about 1.05, so 1, shown as 1.5 KB/s.
        val digitGroups = (log10(bytesPerSec.toDouble()) / log10(1024.0)).toInt().coerceAtMost(units.size - 1)
        return DecimalFormat("#,##0.#").format(bytesPerSec / 1024.0.pow(digitGroups.toDouble())) + " " + units[digitGroups]
    }
}
