/*
 * Drives SplashActivity under Robolectric from this package's launch intent and checks where the
 * start leads. Without a stored user it goes to login, and with a user the status server knows it
 * goes to home. Offline, or behind a VPN or proxy on a phone, a dialog holds the start, and a user
 * the status server answers with 404 is logged out. Each test writes its Firebase data through
 * TestData.firebase and sets up MockWebServer answers before it launches. It then advances the
 * main looper with TestData.idle, or waits in real time with TestData.waitFor, before it reads the
 * next started intent. The stored user and subscription cache outlive a test, so they are cleared
 * before each one.
 */
package com.dortedor.app

import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dortedor.app.utils.SecurePrefsHelper
import com.dortedor.app.utils.SecurityUtils
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    /**
     * The Robolectric application that launch, the system services and the queue of started
     * intents read by nextStarted all share.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Asking it for a URL starts it, so each test's Firebase data can name its address; stop shuts
     * it down after every test.
     */
    private val server = MockWebServer()

    /**
     * Clears the stored user id and cached premium status an earlier test left, since either would
     * change the screen the splash picks.
     */
    @Before
    fun reset() = TestData.signOut()

    @After
    fun stop() = server.shutdown()

    /**
     * Builds SplashActivity with the launch intent and takes it through create, start and resume
     * with setup(), returning it so tests can check isFinishing.
     */
    private fun launch() = Robolectric.buildActivity(
        SplashActivity::class.java,
        app.packageManager.getLaunchIntentForPackage(app.packageName)
    ).setup().get()

    /**
     * Takes the next recorded started intent off the queue; it is null while the splash has
     * started nothing, which the dialog tests assert.
     */
    private fun nextStarted() = shadowOf(app).nextStartedActivity

    /**
     * The ConnectivityManager whose Robolectric shadow the tests set offline or give VPN
     * capabilities.
     */
    private fun cm() = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /** The latest dialog's message while it still shows, else null. */
    private fun shownDialogMessage(): String? {
        // Only an AlertDialog counts; the as? cast turns another kind of latest dialog, or none,
        // into null.
        val dialog = ShadowDialog.getLatestDialog() as? AlertDialog ?: return null
        // A dismissed dialog stays the latest one, so isShowing tells a dialog still on screen
        // from a closed one; the text comes from the platform's android.R.id.message view.
        return if (dialog.isShowing) dialog.findViewById<TextView>(android.R.id.message)?.text?.toString() else null
    }

    @Test
    fun withoutAStoredUserTheStartRoutesToLogin() {
        // Empty Firebase data names no status server.
        TestData.firebase("{}")
        val splash = launch()

        // Advances 9 s of looper time so every delayed step of the splash has run before the
        // started intent is read.
        TestData.idle(9_000)

        val next = nextStarted()
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        assertEquals(true, splash.isFinishing)
    }

    @Test
    fun withAStoredUserTheStartRoutesToHome() {
        // One queued answer for the status request; the plan is Free, so the user is known but not
        // premium, and that still routes to home.
        server.enqueue(MockResponse().setBody("""{"plan":"Free","displayName":"Ann","email":"ann@test"}"""))
        // Names the status server's base URL at membership_plans/apiurl/url.
        TestData.firebase("""{"membership_plans":{"apiurl":{"url":"${server.url("/api")}"}}}""")
        SecurePrefsHelper.saveCustomUserId(app, "ann-dortedor-abc123")
        val splash = launch()

        // The request reaches the server on its own thread, so real time has to pass for it to
        // arrive; only then is the looper advanced past the splash's delays.
        TestData.waitFor { server.requestCount == 1 } // the status server has been asked
        TestData.idle(9_000)

        val next = nextStarted()
        assertEquals(HomeActivity::class.java.name, next.component?.className)
        // Home starts as a new task that clears the old one, so Back from home cannot return to
        // the splash.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, next.flags)
        assertTrue(splash.isFinishing)
        // A known user keeps the stored id, unlike the 404 case in the last test.
        assertEquals("ann-dortedor-abc123", SecurePrefsHelper.getCustomUserId(app))
    }

    @Test
    fun withoutNetworkTheRetryExitDialogStaysPastTheTimeout() {
        TestData.firebase("{}")
        // Marks the default network inactive so the splash sees no connection.
        shadowOf(cm()).setDefaultNetworkActive(false)
        val splash = launch()

        // 20 s is well past the timeout, which shows the dialog holds the start instead of giving
        // way to it.
        TestData.idle(20_000)
        assertEquals("Internet connection is required to use this app. Please check your settings.", shownDialogMessage())
        assertNull(nextStarted())
        assertFalse(splash.isFinishing)

        // Retry while still offline shows the dialog again; Exit leaves the app.
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Retry runs the checks again while still offline, so 9 s later a new dialog with the same
        // message is showing.
        TestData.idle(9_000)
        assertTrue(shownDialogMessage()!!.startsWith("Internet connection is required"))
        assertNull(nextStarted())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // A bare idle runs the work the click posted; Exit finishes the splash.
        TestData.idle()
        assertTrue(splash.isFinishing)
    }

    @Test
    fun aVpnOrProxyOnAPhoneBlocksPastTheTimeoutButNotOnATv() {
        TestData.firebase("{}")
        // A Wi-Fi network that also carries the VPN transport, set on the active network so the
        // phone launch sees a VPN.
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        shadowOf(cm()).setNetworkCapabilities(cm().activeNetwork, caps)

        val phone = launch()
        TestData.idle(20_000)
        assertTrue(shownDialogMessage()!!.startsWith("A VPN, Proxy, or Network Sniffing app"))
        assertNull(nextStarted())
        assertFalse(phone.isFinishing)

        // Without the VPN, a proxy setting blocks the same way.
        shadowOf(caps).removeTransportType(NetworkCapabilities.TRANSPORT_VPN)
        // With the VPN transport gone, only this proxy setting can block the second launch, as the
        // assertion on isVpnActive below confirms.
        Settings.Global.putString(app.contentResolver, Settings.Global.HTTP_PROXY, "10.0.0.1:8080")
        assertFalse(SecurityUtils.isVpnActive(app))
        val proxied = launch()
        TestData.idle(9_000)
        assertTrue(shownDialogMessage()!!.startsWith("A VPN, Proxy, or Network Sniffing app"))
        assertNull(nextStarted())
        assertFalse(proxied.isFinishing)

        // A TV skips the check and moves on.
        shadowOf(app.getSystemService(UiModeManager::class.java)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        // The proxy setting stays, yet in television mode the launch reaches login, so the check
        // is skipped there.
        val tv = launch()
        TestData.idle(9_000)
        // Login, not home, because no user is stored.
        assertEquals(LoginActivity::class.java.name, nextStarted().component?.className)
        assertTrue(tv.isFinishing)
    }

    @Test
    fun aUserTheStatusServerDoesNotKnowIsLoggedOutOnceTheDataHasLoaded() {
        // Only paths under /home get an answer, one category with one movie; every other path, the
        // status request under /api included, gets 404.
        server.dispatcher = object : okhttp3.mockwebserver.Dispatcher() {
            override fun dispatch(request: okhttp3.mockwebserver.RecordedRequest) =
                if (request.path!!.startsWith("/home")) MockResponse().setBody("""{"Top":[{"id":"m1","title":"Movie One"}]}""")
                else MockResponse().setResponseCode(404)
        }
        // Names both the home list URL at homeapi/newapi and the status server, so the splash
        // loads data and also asks about the user.
        TestData.firebase(
            """{"homeapi":{"newapi":"${server.url("/home")}"},
               "membership_plans":{"apiurl":{"url":"${server.url("/api")}"}}}"""
        )
        // Clears the MovieRepository and SecureConfigManager state an earlier test left, so this
        // data is read afresh.
        TestData.reset()
        SecurePrefsHelper.saveCustomUserId(app, "gone-dortedor-abc123")

        val splash = launch()
        // Well before the 8 s timeout: the logo has faded in; the checks answer in real time; then the 1.2 s minimum ends.
        TestData.idle(2_000)
        // checksFinished is a private SplashActivity field read by reflection, so renaming it
        // breaks this test; waiting on it in real time keeps looper time below the 8 s timeout.
        TestData.waitFor { SplashActivity::class.java.getDeclaredField("checksFinished").apply { isAccessible = true }.getBoolean(splash) }
        // These 1.2 s of looper time end the minimum display, after which the splash routes.
        TestData.idle(1_200)

        assertEquals(LoginActivity::class.java.name, nextStarted().component?.className)
        // The 404 logged the user out, so the stored id is gone.
        assertNull(SecurePrefsHelper.getCustomUserId(app))
    }
}
