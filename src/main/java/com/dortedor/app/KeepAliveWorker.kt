/*
 * Pings a fixed HTTPS endpoint in the background about every ten minutes by chaining one-shot
 * WorkManager jobs under a single unique work name. scheduleInitial starts the chain, and each run
 * then enqueues its own successor. Network errors are only logged, and every run reports success,
 * so WorkManager never retries a run and the chain continues.
 */
package com.dortedor.app

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

class KeepAliveWorker(appContext: Context, workerParams: WorkerParameters) :
    CoroutineWorker(appContext, workerParams) {

    companion object {
        const val WORK_NAME = "KeepServerAlive"

        /**
         * With KEEP, calling this again while work named WORK_NAME is already pending or running
         * leaves that work alone, so repeated calls do not start a second chain.
         */
        fun scheduleInitial(context: Context) {
            val request = OneTimeWorkRequestBuilder<KeepAliveWorker>()
                .setInitialDelay(10, TimeUnit.MINUTES)
                .build()
            WorkManager.getInstance(context).enqueueUniqueWork(
                WORK_NAME,
                ExistingWorkPolicy.KEEP,
                request
            )
        }
    }

    override suspend fun doWork(): Result {
        try {
            val url = URL("https://keepalive-server.example")
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            // Reading responseCode is what sends the request. The body is never read; only the
            // status is logged.
            val responseCode = connection.responseCode
            Log.d("KeepAliveWorker", "Pinged keepalive-server, response code: $responseCode")
            connection.disconnect()
        } catch (e: Exception) {
            // Any exception from the request ends up here, including a 5000 ms connect or read
            // timeout, and execution then continues to the rescheduling below.
            Log.d("KeepAliveWorker", "Failed to ping server: ${e.message}")
        }

        // Schedule the next ping in 10 minutes regardless of success or failure
        val nextRequest = OneTimeWorkRequestBuilder<KeepAliveWorker>()
            .setInitialDelay(10, TimeUnit.MINUTES)
            .build()
        // REPLACE drops whatever is queued under WORK_NAME in favour of this new request, so the
        // name keeps a single pending successor.
        WorkManager.getInstance(applicationContext).enqueueUniqueWork(
            WORK_NAME,
            ExistingWorkPolicy.REPLACE,
            nextRequest
        )

        return Result.success()
    }
}
