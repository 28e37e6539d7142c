/*
 * Tests the TV remote end to end inside one Robolectric process. On a TV, HomeActivity starts
 * RemoteService, which registers an NSD service and runs RemoteServer; each text line sent to its
 * port becomes a key event on the resumed activity or a music volume step. On a phone,
 * RemoteActivity discovers that service type, resolves it to a host and port, connects, shows its
 * status and writes one line per button. The helpers read ShadowNsdManager's static listener maps
 * and fire the NSD callbacks by hand. Every socket a test opens is closed afterwards, and the
 * server is stopped.
 */
package com.dortedor.app

import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.content.Intent
import android.media.AudioManager
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.navigation.NavigationView
import com.dortedor.app.remote.RemoteActivity
import com.dortedor.app.remote.RemoteServer
import com.dortedor.app.remote.RemoteService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNsdManager
import org.robolectric.util.ReflectionHelpers
import java.io.PrintWriter
import java.net.ConnectException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket

@RunWith(RobolectricTestRunner::class)
class RemoteTest {

    /** The screen the TV shows: two buttons one above the other; records the key codes it is given. */
    class Served : Activity() {
        /**
         * Holds only ACTION_DOWN codes, so each key counts once even though up events arrive too.
         */
        val keys = mutableListOf<Int>()
        /**
         * Codes the screen consumes itself: they are recorded but never reach default handling, so
         * they move no focus.
         */
        val takes = mutableSetOf<Int>()
        lateinit var upper: Button
        lateinit var lower: Button

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // Focusable in touch mode, so requestFocus works and DPAD keys can move focus between
            // the two buttons.
            upper = Button(this).apply { text = "top"; isFocusableInTouchMode = true }
            lower = Button(this).apply { text = "bottom"; isFocusableInTouchMode = true }
            setContentView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                addView(upper); addView(lower)
            })
            // Focus starts on the upper button; a DOWN key moves it to the lower one through the
            // default dispatch.
            upper.requestFocus()
        }

        override fun dispatchKeyEvent(event: KeyEvent): Boolean {
            if (event.action == KeyEvent.ACTION_DOWN) keys += event.keyCode
            // The || short-circuits, so a taken code returns true without calling super and the
            // view tree never sees it.
            return event.keyCode in takes || super.dispatchKeyEvent(event)
        }
    }

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Shadow of the system NsdManager, looked up on each use.
     */
    private val nsd get() = shadowOf(app.getSystemService(Context.NSD_SERVICE) as NsdManager)
    /**
     * Sockets and server sockets opened during a test, closed in stopServer.
     */
    private val opened = mutableListOf<AutoCloseable>()

    @After
    fun stopServer() {
        // runCatching keeps one failing close from skipping the rest, and RemoteServer.stop runs
        // after them in every case.
        opened.forEach { runCatching { it.close() } }
        RemoteServer.stop()
    }

    /** The service info that NsdManager was asked to register, if any. */
    private fun registered(): NsdServiceInfo? =
        ReflectionHelpers.getStaticField<Map<*, NsdServiceInfo>>(ShadowNsdManager::class.java, "registeredListeners")
            .values.singleOrNull()

    /** The service type that the phone is discovering, if any. */
    private fun discoveredType(): String? =
        ReflectionHelpers.getStaticField<Map<*, String>>(ShadowNsdManager::class.java, "discoveryListeners")
            .values.singleOrNull()

    /** Connects to the TV's port on this machine once the server has bound it. */
    private fun connectTv(port: Int): PrintWriter {
        // Retries for up to five seconds, since the server binds its port on its own thread and
        // may not be listening yet.
        val end = System.currentTimeMillis() + 5_000
        while (true) {
            try {
                val s = Socket(InetAddress.getLoopbackAddress(), port).also { opened += it }
                // Autoflush is on, so each println reaches the server at once as one complete
                // line.
                return PrintWriter(s.getOutputStream(), true)
            } catch (e: ConnectException) {
                if (System.currentTimeMillis() > end) throw e
                // Waits between attempts; past the deadline the last ConnectException is rethrown.
                Thread.sleep(50)
            }
        }
    }

    /** Lets the phone's NSD discovery find [found] and resolve it to [port] on this machine. */
    private fun discover(found: NsdServiceInfo, port: Int) {
        // Requires exactly one listener for the type, so the phone must already be discovering;
        // reporting the service makes it start the resolve answered next.
        val listener = nsd.getDiscoveryListeners(found.serviceType)!!.single()
        listener.onServiceFound(found)
        // The resolve listener is keyed by the found info; answering with the loopback address and
        // the given port points the phone at a socket in this process.
        nsd.getResolveListeners(found)!!.single().onServiceResolved(NsdServiceInfo().apply {
            serviceName = found.serviceName
            serviceType = found.serviceType
            host = InetAddress.getLoopbackAddress()
            setPort(port)
        })
    }

    @Test
    @Config(qualifiers = "television")
    fun onATvHomeStartsTheServiceThatTurnsLinesIntoKeysAndVolume() {
        // Empty seeded data lets HomeActivity start without content.
        TestData.firebase("{}")
        // What a TV's system reports (the qualifier alone does not reach UiModeManager under Robolectric)
        shadowOf(app.getSystemService(UiModeManager::class.java)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        // HomeActivity only records the service start; the test then builds that service from the
        // recorded intent.
        val home = Robolectric.buildActivity(HomeActivity::class.java, Intent(app, HomeActivity::class.java)).setup()
        val started = shadowOf(app).nextStartedService
        assertEquals(RemoteService::class.java.name, started.component?.className)

        // Creating and starting the service binds the port and registers the NSD entry checked
        // below.
        val service = Robolectric.buildService(RemoteService::class.java, started).create().startCommand(0, 1)
        val info = registered()!!
        assertEquals(RemoteServer.PORT, info.port)
        // The type must have the "_name._tcp" form of NSD service types; the message shows the
        // actual type on failure.
        assertTrue(info.serviceType, info.serviceType.matches(Regex("_[a-z0-9-]+\\._tcp")))

        // Pausing home lets Served become the resumed activity, which the server reaches through
        // MyApp.instance.currentActivity.
        home.pause()
        val served = Robolectric.buildActivity(Served::class.java).setup().get()
        assertEquals(served, MyApp.instance.currentActivity)
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Starting from 5 gives the three volume lines a known result.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)

        val tv = connectTv(RemoteServer.PORT)
        tv.println("DOWN")
        // DOWN is the first key sent, so any recorded key means it has been handled.
        TestData.waitFor { served.keys.isNotEmpty() }
        assertTrue(served.lower.isFocused)
        tv.println("VOL_UP"); tv.println("VOL_UP"); tv.println("VOL_DOWN")
        // Two steps up and one down from 5: 5 + 2 − 1 = 6.
        TestData.waitFor { audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 6 }
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        for (line in listOf("UP", "LEFT", "RIGHT", "OK", "MENU", "CH_UP", "CH_DOWN", "BACK")) tv.println(line)
        // DOWN plus these eight lines makes 9; the volume lines add no codes because they change
        // the stream instead of dispatching keys.
        TestData.waitFor { served.keys.size == 9 }
        assertEquals(
            listOf(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_LEFT,
                KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_MENU,
                KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_CHANNEL_DOWN, KeyEvent.KEYCODE_BACK),
            served.keys)
        // UP brought focus back to the upper button, and the later keys left it there.
        assertTrue(served.upper.isFocused)

        service.destroy()
        // Destroying the service must unregister the NSD entry and close the port.
        assertNull(registered())
        // A refused connection shows nothing listens on the port any more; waitFor's result is
        // what is asserted.
        assertTrue("server still listening", TestData.waitFor {
            runCatching { Socket(InetAddress.getLoopbackAddress(), RemoteServer.PORT).close() }.isFailure
        })
    }

    @Test
    fun onAPhoneTheDrawerOpensTheRemoteThatFindsTheTvAndSendsEachButton() {
        TestData.firebase("{}")
        val home = Robolectric.buildActivity(HomeActivity::class.java, Intent(app, HomeActivity::class.java)).setup().get()
        // Not a TV, so HomeActivity starts no service.
        assertNull(shadowOf(app).nextStartedService)
        home.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0).findViewById<View>(R.id.nav_tv_remote).performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(RemoteActivity::class.java.name, intent.component?.className)

        // Port 0 lets the system pick a free port; discovery below resolves the TV to this socket,
        // so the phone's writes arrive here.
        val tvSocket = ServerSocket(0, 5, InetAddress.getLoopbackAddress()).also { opened += it }
        val remote = Robolectric.buildActivity(RemoteActivity::class.java, intent).setup().get()
        val status = remote.findViewById<TextView>(R.id.tv_status)
        assertEquals("Searching for TV...", status.text.toString())
        // The service is given the type the phone is discovering, so discover finds its listener.
        discover(NsdServiceInfo().apply { serviceName = "Living room"; serviceType = discoveredType() }, tvSocket.localPort)
        // The read timeout keeps readLine from blocking forever if a button sends nothing.
        val tv = tvSocket.accept().also { opened += it; it.soTimeout = 5_000 }
        TestData.waitFor { status.text.toString() == "Connected" }
        assertEquals("Connected", status.text.toString())

        val lines = tv.getInputStream().bufferedReader()
        for ((id, command) in listOf(R.id.btn_up to "UP", R.id.btn_down to "DOWN", R.id.btn_left to "LEFT",
            R.id.btn_right to "RIGHT", R.id.btn_ok to "OK", R.id.btn_menu to "MENU", R.id.btn_back_remote to "BACK",
            R.id.btn_ch_up to "CH_UP", R.id.btn_ch_down to "CH_DOWN", R.id.btn_vol_up to "VOL_UP",
            R.id.btn_vol_down to "VOL_DOWN")) {
            remote.findViewById<View>(id).performClick()
            // Each tap must send exactly one line, in order, with nothing between.
            assertEquals(command, lines.readLine())
        }

        tv.close() // the connection is lost
        TestData.waitFor { status.text.toString() == "Disconnected" }
        assertEquals("Disconnected", status.text.toString())
        // The back button in the screen's own bar finishes the activity.
        remote.findViewById<View>(R.id.btn_back_nav).performClick()
        assertTrue(remote.isFinishing)
    }

    @Test
    fun aCommandTappedOnThePhoneArrivesAsAKeyOnTheScreenTheTvShows() {
        // Only created, not started: that alone registers the NSD entry and serves the port, as
        // the connection below shows.
        val service = Robolectric.buildService(RemoteService::class.java).create()
        val tvInfo = registered()!!
        val remote = Robolectric.buildActivity(RemoteActivity::class.java, Intent(app, RemoteActivity::class.java)).setup()
        remote.pause() // phone and TV share this process: the TV's screen is the one resumed
        val served = Robolectric.buildActivity(Served::class.java).setup().get()

        // The phone resolves to the port the TV registered, so its lines reach the real
        // RemoteServer in this process.
        discover(tvInfo, tvInfo.port)
        val status = remote.get().findViewById<TextView>(R.id.tv_status)
        TestData.waitFor { status.text.toString() == "Connected" }
        remote.get().findViewById<View>(R.id.btn_down).performClick()
        TestData.waitFor { served.keys.isNotEmpty() }

        // Exactly one key arrives, and it moves focus down.
        assertEquals(listOf(KeyEvent.KEYCODE_DPAD_DOWN), served.keys)
        assertTrue(served.lower.isFocused)
        // Both ends are torn down here; stopServer stops the server as well.
        remote.destroy()
        service.destroy()
    }

    @Test
    fun aRefusedConnectionShowsDisconnectedAndSendsNothing() {
        // The socket is closed as soon as its port is read, so connecting there is refused.
        val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort } // nobody listens there now
        val remote = Robolectric.buildActivity(RemoteActivity::class.java, Intent(app, RemoteActivity::class.java)).setup().get()
        val status = remote.findViewById<TextView>(R.id.tv_status)

        discover(NsdServiceInfo().apply { serviceName = "Living room"; serviceType = discoveredType() }, port)
        TestData.waitFor { status.text.toString() == "Disconnected" }

        assertEquals("Disconnected", status.text.toString())
        remote.findViewById<View>(R.id.btn_ok).performClick() // no crash, nothing to send to
        // Real time lets any background send attempt finish before the status is checked again.
        TestData.idle(realMillis = 200)
        assertEquals("Disconnected", status.text.toString())
    }

    @Test
    fun aKeyTheScreenTakesMovesNoFocusAndUnknownOrUnservedLinesAreDropped() {
        // Starts the server directly, with no RemoteService or NSD entry.
        RemoteServer.start()
        val served = Robolectric.buildActivity(Served::class.java).setup()
        // DOWN is consumed by the screen, so it is recorded but focus stays on the upper button.
        served.get().takes += KeyEvent.KEYCODE_DPAD_DOWN
        val tv = connectTv(RemoteServer.PORT)

        // The unknown line is dropped with no key, so DOWN after it is the first recorded code.
        tv.println("HELLO")
        tv.println("DOWN")
        TestData.waitFor { served.get().keys.isNotEmpty() }
        assertTrue(served.get().upper.isFocused)

        served.pause() // no screen resumed: the line has nowhere to go
        tv.println("RIGHT")
        // Gives the dropped RIGHT time to be handled before resuming, so it cannot arrive late.
        TestData.idle(realMillis = 500)
        served.resume()
        tv.println("LEFT")
        TestData.waitFor { served.get().keys.size == 2 }
        // HELLO and RIGHT left no trace; only DOWN and LEFT were dispatched.
        assertEquals(listOf(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_LEFT), served.get().keys)
    }
}
