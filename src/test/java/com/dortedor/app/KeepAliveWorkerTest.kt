/*
 * Checks that starting the app queues one keep-alive run and that a failed ping still reports
 * success and leaves a new run queued. The worker's HTTPS ping is sent through a process-wide
 * proxy selector that points at a MockWebServer, which answers with 503. The worker is built from
 * hand-made parameters and run directly with doWork(). The queue is then read back from
 * WorkManager by the worker's unique work name.
 */
package com.dortedor.app

import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class KeepAliveWorkerTest {

    @Test
    fun theAppStartsTheChainAndAFailedPingStillQueuesTheNextRun() {
        val app = RuntimeEnvironment.getApplication() as MyApp
        val workManager = WorkManager.getInstance(app)
        // WorkManager outlives each test's application: start from no queued run, then start the app.
        workManager.cancelUniqueWork(KeepAliveWorker.WORK_NAME).result.get(10, TimeUnit.SECONDS)
        app.onCreate()
        // single() fails unless onCreate left exactly one ENQUEUED run under the unique name; its
        // id is kept to compare with the run queued later.
        val first = queued(workManager).single()

        // The worker's URL is a fixed outside host: a local proxy takes the request and fails it.
        val proxy = MockWebServer().apply { enqueue(MockResponse().setResponseCode(503)); start() }
        // The default ProxySelector is shared by the whole JVM, so the original is saved here and
        // restored in the finally block, even if doWork throws.
        val defaultSelector = ProxySelector.getDefault()
        ProxySelector.setDefault(object : ProxySelector() {
            // Every URI is sent to the mock server as an HTTP proxy. For an https URL the client
            // first sends CONNECT, which gets the 503, so the ping fails without leaving the
            // machine.
            override fun select(uri: URI) = listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", proxy.port)))
            override fun connectFailed(uri: URI, sa: SocketAddress, e: IOException) {}
        })
        val result = try {
            runBlocking { KeepAliveWorker(app, parameters()).doWork() }
        } finally {
            ProxySelector.setDefault(defaultSelector)
        }
        // takeRequest returns null after 5 seconds with no request, which would fail the
        // comparison.
        assertEquals("CONNECT keepalive-server.example:443 HTTP/1.1", proxy.takeRequest(5, TimeUnit.SECONDS)?.requestLine)
        proxy.shutdown()

        assertEquals(ListenableWorker.Result.success(), result)
        val next = queued(workManager).single()
        // A different id shows that the worker queued a fresh run instead of the first one staying
        // queued.
        assertNotEquals(first, next)
    }

    /**
     * Keeps only runs in state ENQUEUED, so finished or cancelled runs under the same name are
     * ignored.
     */
    private fun queued(workManager: WorkManager): List<UUID> =
        workManager.getWorkInfosForUniqueWork(KeepAliveWorker.WORK_NAME).get(10, TimeUnit.SECONDS)
            .filter { it.state == WorkInfo.State.ENQUEUED }.map { it.id }

    /**
     * Lets the worker run outside WorkManager: a random id, empty input, no tags, run attempt 0
     * and one background thread. The progress and foreground updaters return futures that are
     * never completed.
     */
    private fun parameters(): WorkerParameters {
        val executor = Executors.newSingleThreadExecutor()
        return WorkerParameters(
            UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, executor,
            WorkManagerTaskExecutor(executor), WorkerFactory.getDefaultWorkerFactory(),
            { _, _, _ -> SettableFuture.create() }, { _, _, _ -> SettableFuture.create() }
        )
    }
}
