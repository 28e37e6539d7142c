/*
 * Exercises HomeActivity's navigation drawer, top tabs and the dialogs they open, checking the
 * intent each control starts. Before each test one MockWebServer plays every backend: user info by
 * id, player_api logins, and live, movie and series lists whose sizes become counts on screen.
 * TestData.firebase points the membership API and the contact and share links at it. The
 * dispatcher records every request path in paths so tests can check what was actually sent.
 * Extension helpers click, type, read text and pick popup items on Home or on the latest dialog,
 * and started pops one intent off the application shadow, so each check consumes the intent it
 * inspects.
 */
package com.dortedor.app

import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.dortedor.app.remote.RemoteActivity
import com.dortedor.app.utils.LinkManager
import com.dortedor.app.utils.SecurePrefsHelper
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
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
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class HomeDrawerTest {

    private val server = MockWebServer()
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Synchronized because the dispatcher appends from server threads while the test thread reads
     * the list.
     */
    private val paths = Collections.synchronizedList(mutableListOf<String>())
    /**
     * Epoch seconds for ten days and one hour from now; the extra hour keeps the whole-day count
     * at the 10 the days-left assertion expects even as the test runs.
     */
    private val expSeconds = (System.currentTimeMillis() + 10L * 86_400_000 + 3_600_000) / 1000

    @Before
    fun setUp() {
        // Thirty days ahead in dd-MM-yyyy, so the premium user's plan is still running when Home
        // reads it.
        val expiry = SimpleDateFormat("dd-MM-yyyy", Locale.US).format(Date(System.currentTimeMillis() + 30L * 86_400_000))
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // The recorded path includes the query string, which is why the branches below can
                // match on action and on credentials.
                val path = request.path!!
                paths.add(path)
                val body = when {
                    path == "/userinfo/u1" -> """{"plan": "Premium", "expiryDate": "$expiry", "displayName": "Ann", "photoUrl": "${server.url("/avatar.png")}"}"""
                    path == "/userinfo/u2" -> """{"plan": "Free", "email": "bob@mail.test"}"""
                    // The three list sizes (3, 2, 1) become the "3+ Channels", "2+ Movies" and "1+
                    // Series" labels checked later.
                    path.endsWith("action=get_live_streams") -> "[{}, {}, {}]"
                    path.endsWith("action=get_vod_streams") -> "[{}, {}]"
                    path.endsWith("action=get_series") -> "[{}]"
                    // The first test passes credentials matching the raw path prefix; the second
                    // condition reads the decoded password parameter, so the symbol-laden password
                    // only logs in if every character arrived intact.
                    path.startsWith("/player_api.php?username=joe&password=pw") || request.requestUrl!!.queryParameter("password") == "p&w #1" ->
                        """{"user_info": {"auth": 1, "status": "Active", "exp_date": "$expSeconds", "active_cons": "1", "max_connections": "2"}}"""
                    // Any other player_api login, such as the user "bad", gets auth 0 and is shown
                    // as inactive.
                    path.startsWith("/player_api.php") -> """{"user_info": {"auth": 0}}"""
                    else -> return MockResponse().setResponseCode(404)
                }
                return MockResponse().setBody(body)
            }
        }
        server.start()
        // The apiurl base serves the /userinfo/<id> lookups, and the appupdatelins keys supply the
        // contact, website and share links.
        TestData.firebase("""{"membership_plans": {"apiurl": {"url": "${server.url("/")}"}},
            "appupdatelins": {"telegramadmin": "https://t.me/admin", "telegramgroup": "https://t.me/group",
              "officialwebsite": "https://site.test", "update": "https://site.test/app.apk"}}""")
        // Clears any config file path left by another test class, so Home runs without one.
        System.clearProperty("dortedor.remoteconfig.json")
        TestData.reset()
        TestData.signOut()
    }

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun drawerRowsProfileTabsAndSearchOpenTheirScreens() {
        // The stub returns a Premium plan for u1, so Home's header should show the premium status.
        assertTrue(TestData.checkPremium("u1"))
        val home = startHome()
        val rows = mapOf(R.id.nav_freetv to TvChannelsActivity::class.java, R.id.nav_live_events to LiveEventCategoryActivity::class.java,
            R.id.nav_tvpro to TvProActivity::class.java, R.id.nav_tv_remote to RemoteActivity::class.java,
            R.id.nav_downloads to DownloadActivity::class.java, R.id.nav_favorites to FavoriteActivity::class.java,
            R.id.nav_about to AboutActivity::class.java, R.id.nav_settings to SettingsActivity::class.java,
            R.id.layout_header_profile to AccountSettingsActivity::class.java, R.id.nav_btn_search to SearchActivity::class.java,
            R.id.top_nav_tv to TvChannelsActivity::class.java, R.id.top_nav_live to LiveActivity::class.java, R.id.top_nav_tv_pro to TvProActivity::class.java)
        // Each click's intent is popped before the next row is tried, so a stale intent cannot
        // satisfy a later row.
        for ((id, screen) in rows) {
            home.click(id)
            assertEquals(screen.name, started()?.component?.className)
        }
        home.click(R.id.nav_contact_telegram)
        assertEquals("https://t.me/group", started()?.dataString)
        home.click(R.id.nav_contact_website)
        assertEquals("https://site.test", started()?.dataString)
        // The home tab starts nothing; it only marks itself selected while Home stays open.
        home.click(R.id.top_nav_home)
        assertNull(started())
        assertTrue(home.findViewById<View>(R.id.top_nav_home).isSelected)
        assertFalse(home.isFinishing)

        assertEquals("Ann", home.text(R.id.tv_header_name))
        assertEquals("Premium Member", home.text(R.id.tv_header_status))
        // The avatar URL comes from the user info and is fetched in the background, so the test
        // waits until its path is recorded.
        TestData.waitFor { "/avatar.png" in paths }
        assertTrue("/avatar.png" in paths)
    }

    @Test
    fun aFreeUserWithOnlyAnEmailIsNamedFromIt() {
        assertFalse(TestData.checkPremium("u2"))
        val home = startHome()
        // The stub gives no displayName, so the header name comes from the email's part before the
        // @, capitalised.
        assertEquals("Bob", home.text(R.id.tv_header_name))
        assertEquals("Free Plan", home.text(R.id.tv_header_status))
    }

    @Test
    fun addPlaylistOpensTheListAndRefusesAnEmptyUrl() {
        val dialog = open(startHome(), R.id.nav_add_playlist)
        // An empty URL is refused inside the dialog, not by toast, and nothing is started.
        dialog.click(R.id.btn_open_playlist)
        assertEquals("Please enter a valid M3U URL", dialog.text(R.id.tv_error_msg))
        assertNull(started())

        dialog.type(R.id.et_playlist_name, "Mine")
        // The surrounding spaces are trimmed before the URL goes into the intent.
        dialog.type(R.id.et_m3u_url, " http://m3u.test/a.m3u ")
        dialog.click(R.id.btn_open_playlist)
        val next = opened(TvProChannelListActivity::class.java)
        assertEquals("http://m3u.test/a.m3u", next.getStringExtra("M3U_URL"))
        assertEquals("Mine", next.getStringExtra("PROVIDER_NAME"))
        assertFalse(dialog.isShowing)
    }

    @Test
    fun networkStreamSendsTheUrlHeadersAndDrm() {
        val dialog = open(startHome(), R.id.nav_stream_now)
        dialog.click(R.id.btn_dialog_play)
        // Unlike the playlist dialog, this one reports an empty URL with a toast.
        assertEquals("Please enter a valid Stream URL", ShadowToast.getTextOfLatestToast())
        assertNull(started())

        dialog.type(R.id.et_stream_url, "http://s.test/live.mpd")
        dialog.click(R.id.cb_advanced)
        assertTrue(dialog.shown(R.id.layout_advanced_container))
        // Picking opens the preset popup and fires its listener with the item titled "ExoPlayer",
        // which the header map below expects as a versioned agent string.
        dialog.pick(R.id.layout_user_agent_preset, "ExoPlayer")
        dialog.type(R.id.et_referer, "http://ref.test/")
        dialog.type(R.id.et_origin, "http://ref.test")
        dialog.pick(R.id.layout_drm_type, "Widevine")
        dialog.type(R.id.et_license_url, "http://lic.test/wv")
        dialog.click(R.id.btn_dialog_play)

        val next = opened(TvVideoPlayerActivity::class.java)
        assertEquals("http://s.test/live.mpd", next.getStringExtra("videoUrl"))
        assertEquals("Network Stream", next.getStringExtra("videoTitle"))
        // The map holds exactly the agent from the preset plus the typed referer and origin.
        assertEquals(hashMapOf("User-Agent" to "ExoPlayer/2.18.7", "Referer" to "http://ref.test/", "Origin" to "http://ref.test"),
            next.getSerializableExtra("http_headers"))
        // The scheme travels as a lower-case name with the license URL beside it.
        assertEquals("widevine", next.getStringExtra("drm_scheme"))
        assertEquals("http://lic.test/wv", next.getStringExtra("drm_license_key"))
    }

    @Test
    fun networkStreamSendsACustomAgentDrmOnlyWithALicenseAndNothingAdvancedOnceClosed() {
        val home = startHome()
        var dialog = open(home, R.id.nav_stream_now)
        dialog.type(R.id.et_stream_url, "http://s.test/a.m3u8")
        // Tapping the row toggle opens the advanced section just as the checkbox does.
        dialog.click(R.id.layout_advanced_toggle)
        dialog.pick(R.id.layout_user_agent_preset, "Custom")
        dialog.type(R.id.et_user_agent, "MyUA/1")
        // A DRM type without a license URL adds no drm_scheme extra, while the custom agent is
        // still sent.
        dialog.pick(R.id.layout_drm_type, "ClearKey")
        dialog.click(R.id.btn_dialog_play)
        var next = started()!!
        assertEquals(hashMapOf("User-Agent" to "MyUA/1"), next.getSerializableExtra("http_headers"))
        assertFalse(next.hasExtra("drm_scheme"))

        dialog = open(home, R.id.nav_stream_now)
        dialog.type(R.id.et_stream_url, "http://s.test/b.m3u8")
        dialog.click(R.id.cb_advanced)
        dialog.type(R.id.et_referer, "http://ref.test/")
        // Unticking hides the section, and the referer typed meanwhile is then left out of the
        // intent entirely.
        dialog.click(R.id.cb_advanced)
        assertFalse(dialog.shown(R.id.layout_advanced_container))
        dialog.click(R.id.btn_dialog_play)
        next = started()!!
        assertEquals("http://s.test/b.m3u8", next.getStringExtra("videoUrl"))
        assertFalse(next.hasExtra("http_headers"))
    }

    @Test
    fun iptvSmartFillCheckAccountAndXtreamScreens() {
        val dialog = open(startHome(), R.id.nav_omnix_iptv)
        val api = dialog.findViewById<EditText>(R.id.et_api_url)
        val user = dialog.findViewById<EditText>(R.id.et_username)
        // Smart fill splits an M3U link into host with port, username and password, dropping path,
        // type and other parameters.
        dialog.type(R.id.et_smart_fill_url, "http://iptv.test:8080/get.php?username=joe&password=pw&type=m3u_plus")
        dialog.click(R.id.btn_smart_fill)
        assertEquals("http://iptv.test:8080", api.text.toString())
        assertEquals("joe", user.text.toString())
        assertEquals("pw", dialog.text(R.id.et_password))

        val base = server.url("/").toString()
        api.setText(base)
        // This user falls through to the auth 0 stub, so the check must show the inactive-account
        // error.
        user.setText("bad")
        dialog.click(R.id.btn_check_iptv)
        TestData.waitFor { dialog.shown(R.id.tv_error_msg) }
        assertEquals("Account is not active or invalid credentials.", dialog.text(R.id.tv_error_msg))

        user.setText("joe")
        dialog.click(R.id.btn_check_iptv)
        // Waits for all three counts, since the lists load separately and can finish in any order.
        TestData.waitFor { dialog.text(R.id.tv_info_series_count) == "1+ Series" && dialog.text(R.id.tv_info_live_count).endsWith("Channels") &&
            dialog.text(R.id.tv_info_movies_count).endsWith("Movies") }
        assertTrue(dialog.shown(R.id.layout_iptv_info))
        assertEquals("Welcome, ${server.hostName}", dialog.text(R.id.tv_info_welcome))
        // Formatted in the default locale exactly as the dialog shows it.
        val expiry = SimpleDateFormat("EEEE, MMMM dd, yyyy", Locale.getDefault()).format(Date(expSeconds * 1000))
        assertEquals("⏳Expired on: $expiry", dialog.text(R.id.tv_info_expiry_date))
        assertEquals("📅 10 days left", dialog.text(R.id.tv_info_days_left))
        // Built from max_connections (2) and active_cons (1) in the stub's user_info.
        assertEquals("Allowed devices: 2 (Active: 1)", dialog.text(R.id.tv_info_devices))
        assertEquals("3+ Channels", dialog.text(R.id.tv_info_live_count))
        assertEquals("2+ Movies", dialog.text(R.id.tv_info_movies_count))

        for ((button, type, title) in listOf(Triple(R.id.btn_open_live, "live", "Live TV"), Triple(R.id.btn_open_movies, "movie", "Movies"),
                Triple(R.id.btn_open_series, "series", "Series"))) {
            dialog.click(button)
            val next = opened(TvProChannelListActivity::class.java)
            // The API URL is passed without its trailing slash.
            assertEquals(base.removeSuffix("/"), next.getStringExtra("XTREAM_API_URL"))
            assertEquals("joe", next.getStringExtra("XTREAM_USER"))
            assertEquals("pw", next.getStringExtra("XTREAM_PASS"))
            assertEquals(type, next.getStringExtra("XTREAM_TYPE"))
            assertEquals("${server.hostName} - $title", next.getStringExtra("PROVIDER_NAME"))
        }
    }

    @Test
    fun iptvRefusesEmptyFieldsReportsAnUnreachableServerAndOpensNothingBeforeACheck() {
        val dialog = open(startHome(), R.id.nav_omnix_iptv)
        dialog.click(R.id.btn_check_iptv)
        // Empty fields are refused inline before any request.
        assertEquals("Please fill all required fields", dialog.text(R.id.tv_error_msg))
        // Open buttons do nothing until a check has succeeded.
        dialog.click(R.id.btn_open_live)
        assertNull(started())

        // Starting then shutting a server gives a URL on a local port where nothing listens, so
        // connecting fails.
        val closed = MockWebServer().apply { start() }
        val url = closed.url("/").toString()
        closed.shutdown()
        dialog.type(R.id.et_api_url, url)
        dialog.type(R.id.et_username, "joe")
        dialog.type(R.id.et_password, "pw")
        dialog.click(R.id.btn_check_iptv)
        TestData.waitFor { dialog.text(R.id.tv_error_msg).startsWith("Connection Failed") }
        assertTrue(dialog.text(R.id.tv_error_msg).startsWith("Connection Failed"))
        // After the failure the check button is enabled again for a retry.
        assertTrue(dialog.findViewById<View>(R.id.btn_check_iptv).isEnabled)
        dialog.click(R.id.btn_open_live)
        assertNull(started())
    }

    @Test
    fun iptvRefusesAnAddressWithoutSchemeAndSendsSymbolsInThePasswordIntact() {
        val dialog = open(startHome(), R.id.nav_omnix_iptv)
        dialog.type(R.id.et_api_url, "iptv.test:8080")
        dialog.type(R.id.et_username, "joe")
        dialog.type(R.id.et_password, "p&w #1")
        dialog.click(R.id.btn_check_iptv)
        // An address without a scheme fails straight away, with no wait, and leaves the button
        // enabled.
        assertTrue(dialog.text(R.id.tv_error_msg).startsWith("Connection Failed"))
        assertTrue(dialog.findViewById<View>(R.id.btn_check_iptv).isEnabled)

        dialog.type(R.id.et_api_url, server.url("/").toString())
        dialog.click(R.id.btn_check_iptv)
        TestData.waitFor { dialog.text(R.id.tv_info_live_count) == "3+ Channels" }
        assertTrue(dialog.shown(R.id.layout_iptv_info))
        // The password reaches the server percent-encoded: & as %26, space as %20 and # as %23.
        assertTrue(paths.any { it.startsWith("/player_api.php?username=joe&password=p%26w%20%231&action=get_live_streams") })
        dialog.click(R.id.btn_open_live)
        // The list screen gets the password as typed, not encoded.
        assertEquals("p&w #1", opened(TvProChannelListActivity::class.java).getStringExtra("XTREAM_PASS"))
    }

    @Test
    fun reportOpensTheAdminLinkWithTheEncodedReportAndShareOffersTheLinks() {
        // This id is expected back in the report text as the UID line.
        SecurePrefsHelper.saveCustomUserId(app, "u1")
        val home = startHome()
        val dialog = open(home, R.id.nav_report_support)
        dialog.click(R.id.btn_send_report)
        assertEquals("Please select a report option", ShadowToast.getTextOfLatestToast())
        dialog.click(R.id.rb_buffering)
        // A chosen option still needs a description before anything is sent.
        dialog.click(R.id.btn_send_report)
        assertEquals("Please write a short description", ShadowToast.getTextOfLatestToast())
        assertNull(started())

        dialog.type(R.id.et_report_description, "Stops at 5 min")
        dialog.click(R.id.btn_send_report)
        val url = started()!!.also { assertEquals(Intent.ACTION_VIEW, it.action) }.dataString!!
        assertTrue(url.startsWith("https://t.me/admin?text="))
        // The whole report is URL-encoded into the text parameter, so no raw spaces or newlines
        // remain.
        assertFalse(url.contains(' ') || url.contains('\n'))
        val text = URLDecoder.decode(url.substringAfter("?text="), "UTF-8")
        for (line in listOf("Report Option: [ Buffering Issue ]", "Description: [ Stops at 5 min ]", "UID: [ u1 ]")) assertTrue(text.contains(line))
        assertFalse(dialog.isShowing)

        home.click(R.id.nav_share_app)
        val chooser = started()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // getParcelableExtra(String) is deprecated on newer Android APIs, hence the suppression.
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        val message = send.getStringExtra(Intent.EXTRA_TEXT)!!
        for (link in listOf("https://site.test", "https://site.test/app.apk", "https://t.me/group")) assertTrue(message.contains(link))
    }

    /**
     * nextStartedActivity removes the intent it returns, so each call sees the next one.
     */
    private fun started(): Intent? = shadowOf(app).nextStartedActivity

    private fun startHome(): HomeActivity {
        LinkManager.fetchLinks() // as SplashActivity does before it opens Home
        // Started like a fresh task, with the same flags an app launch uses.
        val intent = Intent(app, HomeActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        val home = Robolectric.buildActivity(HomeActivity::class.java, intent).setup().get()
        TestData.idle(1_500)
        // Pops anything Home started during setup, so the first started() in a test sees only the
        // click's intent.
        while (shadowOf(app).nextStartedActivity != null) Unit
        return home
    }

    /**
     * Clicks the row, lets the click's work run, then returns whatever dialog appeared last.
     */
    private fun open(home: HomeActivity, row: Int): Dialog {
        home.findViewById<View>(row).performClick()
        TestData.idle()
        return ShadowDialog.getLatestDialog()
    }

    private fun Dialog.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    private fun Dialog.pick(id: Int, title: String) {
        click(id)
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // first throws if no item has that title, failing the test at the pick.
        val item = (0 until popup.menu.size()).map { popup.menu.getItem(it) }.first { it.title == title }
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(item)
    }

    private fun Dialog.click(id: Int) = findViewById<View>(id).performClick()
    private fun Dialog.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun HomeActivity.click(id: Int) = findViewById<View>(id).performClick()
    private fun HomeActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Pops the next intent and asserts it targets the expected screen before returning it.
     */
    private fun opened(screen: Class<*>): Intent = started()!!.also { assertEquals(screen.name, it.component?.className) }
}
