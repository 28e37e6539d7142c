/*
 * Drives the forced update flow under Robolectric. Home is started with a remote config file whose
 * min_app_version decides whether it hands off to ForceUpdateActivity, and that screen's buttons
 * are then clicked against links loaded through TestData.firebase. APK downloads go to a
 * MockWebServer that serveHttps puts behind a throwaway localhost certificate, which becomes the
 * process-wide HttpsURLConnection default for the test. The system property and the default socket
 * factory are JVM-wide state, so tearDown restores both and stops the server after every test.
 */
package com.dortedor.app

import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.ProgressBar
import com.dortedor.app.utils.LinkManager
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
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
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

@RunWith(RobolectricTestRunner::class)
class ForceUpdateActivityTest {
    private val server = MockWebServer()
    /**
     * Captured at construction, before any serveHttps call replaces it, so tearDown can put the
     * JVM default back and later tests stop trusting the throwaway certificate.
     */
    private val defaultSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory()

    @After
    fun tearDown() {
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultSocketFactory)
        // startHome points this property at a temp config file, and clearing it keeps one test's
        // min_app_version from reaching the next.
        System.clearProperty("dortedor.remoteconfig.json")
        server.shutdown()
    }

    @Test
    fun homeOpensTheUpdateScreenWhichDownloadsAndInstallsTheApk() {
        // Each byte is its index cut to a byte, so the 100 000-byte body repeats a 256-value ramp
        // and the final comparison catches a truncated or reordered download.
        val apk = ByteArray(100_000) { it.toByte() }
        serveHttps(MockResponse().setBody(Buffer().write(apk)))
        // An http:// link: the screen downloads it over https.
        TestData.firebase(
            """{"appupdatelins": {"officialwebsite": "https://site.test/", "telegram": "https://t.test/update",
                 "installapk": "http://localhost:${server.port}/app.apk"}}"""
        )
        // The minimum here is 32, one above the 31 that homeAtTheMinimumVersionStays shows Home
        // accepting, so Home must start the update screen in a cleared new task and finish itself.
        val home = startHome(minAppVersion = 32)
        val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(ForceUpdateActivity::class.java.name, next.component?.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, next.flags)
        assertTrue(home.isFinishing)

        // Built from the intent Home fired, so the screen gets the same flags and extras as in the
        // app.
        val activity = Robolectric.buildActivity(ForceUpdateActivity::class.java, next).setup().get()
        TestData.idle(100)
        val shadow = shadowOf(activity)
        // Back must not close the screen, so the user cannot leave without updating.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        activity.findViewById<View>(R.id.btn_official_website).performClick()
        assertEquals("https://site.test/", shadow.nextStartedActivity.dataString)
        activity.findViewById<View>(R.id.btn_update_telegram).performClick()
        assertEquals("https://t.test/update", shadow.nextStartedActivity.dataString)

        // With install permission granted, the button downloads at once instead of sending the
        // user to settings, which the other test covers.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        activity.findViewById<View>(R.id.btn_install_apk).performClick()
        // The download finishes off the main thread, so the install intent is polled for rather
        // than read once.
        val install = awaitStarted(activity)
        assertEquals("/app.apk", server.takeRequest().path)
        assertEquals(Intent.ACTION_VIEW, install.action)
        // The installer gets a content URI for the saved file through the app's provider, with
        // read permission granted below, not a file path.
        assertEquals("content://com.dortedor.app.provider/downloads/update.apk", install.dataString)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        assertTrue(apk.contentEquals(File(activity.getExternalFilesDir(null), "update.apk").readBytes()))
        val progress = activity.findViewById<ProgressBar>(R.id.download_progress)
        // After a successful download the bar reads 100 and is hidden again.
        assertEquals(100 to View.GONE, progress.progress to progress.visibility)
    }

    @Test
    fun homeAtTheMinimumVersionStays() {
        TestData.firebase("{}")
        val home = startHome(minAppVersion = 31)
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        assertFalse(home.isFinishing)
    }

    @Test
    fun installAsksForThePermissionAndReportsAServerError() {
        serveHttps(MockResponse().setResponseCode(404))
        TestData.firebase("""{"appupdatelins": {"installapk": "https://localhost:${server.port}/gone.apk"}}""")
        // This config has no telegram key, so the telegram button must fall back to this group
        // link.
        LinkManager.telegramgroup = "https://t.test/group"
        val activity = Robolectric.buildActivity(ForceUpdateActivity::class.java).setup().get()
        TestData.idle(100)
        val shadow = shadowOf(activity)

        // Without a telegram link the group link is used.
        activity.findViewById<View>(R.id.btn_update_telegram).performClick()
        assertEquals("https://t.test/group", shadow.nextStartedActivity.dataString)

        // Without install permission the first click only opens the unknown-sources settings for
        // this package, shows a toast, and sends no request (requestCount 0).
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(false)
        activity.findViewById<View>(R.id.btn_install_apk).performClick()
        val settings = shadow.nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES to "package:com.dortedor.app", settings.action to settings.dataString)
        assertEquals("Please allow installation from unknown sources", ShadowToast.getTextOfLatestToast())
        assertEquals(0, server.requestCount)

        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        activity.findViewById<View>(R.id.btn_install_apk).performClick()
        // A 404 is reported as a toast carrying the status code, nothing is started, and the
        // progress bar is hidden again.
        TestData.waitFor { ShadowToast.getTextOfLatestToast() == "Server error: 404" }
        assertEquals("Server error: 404", ShadowToast.getTextOfLatestToast())
        assertNull(shadow.nextStartedActivity)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.download_progress).visibility)
    }

    /**
     * Writes the version to a temp JSON file and sets the property before Home is built, so Home
     * reads that minimum during setup, with the user signed out.
     */
    private fun startHome(minAppVersion: Int): HomeActivity {
        val config = File.createTempFile("remoteconfig", ".json").apply { deleteOnExit(); writeText("""{"min_app_version": $minAppVersion}""") }
        System.setProperty("dortedor.remoteconfig.json", config.path)
        TestData.signOut()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        TestData.idle(100, 300)
        return home
    }

    /**
     * Polls for up to ten seconds, letting queued work run in 50 ms steps, and returns the first
     * started intent; on timeout the latest toast goes into the failure message to show why.
     */
    private fun awaitStarted(activity: ForceUpdateActivity): Intent {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            TestData.idle(0, 50)
            shadowOf(activity).nextStartedActivity?.let { return it }
        }
        throw AssertionError("nothing started; toast: ${ShadowToast.getTextOfLatestToast()}")
    }

    /**
     * Serves [response] over HTTPS with a certificate for localhost that only this test trusts
     * (made by the JDK's keytool), and lets HttpsURLConnection trust it until [tearDown].
     */
    private fun serveHttps(response: MockResponse) {
        // createTempFile followed by delete and mkdirs turns a unique temp name into a fresh
        // directory for the keystore.
        val dir = File.createTempFile("tls", "").apply { delete(); mkdirs(); deleteOnExit() }
        val store = File(dir, "localhost.p12")
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val process = ProcessBuilder(keytool, "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048",
            "-dname", "CN=localhost", "-ext", "san=dns:localhost,ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
            "-keystore", store.path, "-storepass", "secret", "-keypass", "secret").redirectErrorStream(true).start()
        // keytool's output, with stderr merged in, becomes the assertion message when it exits
        // non-zero.
        assertEquals(process.inputStream.bufferedReader().readText(), 0, process.waitFor())
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "secret".toCharArray()) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, "secret".toCharArray()) }
        // The same store feeds the trust managers, so its self-signed entry is the only trust
        // anchor the context accepts.
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }
        val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, tmf.trustManagers, null) }
        // false means no tunnel proxy: the server speaks TLS directly on its port.
        server.useHttps(tls.socketFactory, false)
        server.enqueue(response)
        server.start()
        // Set after the server starts; from here every HttpsURLConnection in the JVM uses this
        // context until tearDown.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
    }
}
