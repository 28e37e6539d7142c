/*
 * Robolectric tests cover TvProChannelListActivity, which lists one provider's channels from an
 * M3U playlist, a JSON channel list or an Xtream account. The MockWebServer serves bodies by exact
 * path and returns 404 otherwise. For /drop.m3u it closes the connection, so a network failure can
 * be tested. Each test opens the screen with string extras through open(), waits for the
 * background load to fill rv_channels, then uses chips, search, dialogs and rows. It checks the
 * started player Intent and the shared PlayerPlaylistManager. setUp seeds an empty Firebase tree
 * and clears the EPG cache so guide data does not pass between tests.
 */
package com.dortedor.app

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dortedor.app.utils.EpgParser
import com.dortedor.app.utils.PlayerPlaylistManager
import kotlinx.coroutines.Job
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class TvProChannelListActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    private val bodies = mutableMapOf<String, String>()

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.path == "/drop.m3u") MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START)
                else bodies[request.path]?.let { MockResponse().setBody(it) } ?: MockResponse().setResponseCode(404)
        }
        server.start()
        TestData.firebase("{}")
        // The EPG cache is cleared so a guide parsed in one test cannot fill the mini-player
        // fields in another.
        EpgParser.clearEpgCache()
    }

    @After
    fun stop() = server.shutdown()

    private fun url(path: String) = server.url(path).toString()

    /**
     * The controller is returned, not the activity, so a test can drive lifecycle steps such as
     * pause and resume.
     */
    private fun open(vararg extras: Pair<String, String>): ActivityController<TvProChannelListActivity> {
        val intent = Intent(app, TvProChannelListActivity::class.java)
        extras.forEach { intent.putExtra(it.first, it.second) }
        return Robolectric.buildActivity(TvProChannelListActivity::class.java, intent).setup()
    }

    private fun waitFor(what: String, cond: () -> Boolean) = assertTrue(what, TestData.waitFor(cond))

    private fun RecyclerView.row(position: Int): View {
        // Measuring unbounded and laying out in a 1080×4000 box makes every row bind, so the
        // holder lookup below is non-null.
        measure(0, 0); layout(0, 0, 1080, 4000)
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun rowNames(rv: RecyclerView) = (0 until rv.adapter!!.itemCount).map {
        (rv.row(it).findViewById<TextView>(R.id.tv_channel_name) ?: rv.row(it).findViewById(android.R.id.text1)).text.toString()
    }

    private val playlist get() = """
        #EXTM3U x-tvg-url="${url("/guide.xml")}"
        #EXTINF:-1 tvg-id="news.one" group-title="News",News One
        #EXTVLCOPT:http-user-agent=NewsUA
        #KODIPROP:inputstream.adaptive.license_type=clearkey
        #KODIPROP:inputstream.adaptive.license_key=0123:4567
        ${url("/news1.mpd")}
        #EXTINF:-1 group-title="News",News Two
        ${url("/news2.m3u8")}|Referer=http://ref.example/
        #EXTINF:-1 group-title="Sports",Sport App
        intent://watch/1#Intent;scheme=app;package=com.example.player;end
    """.trimIndent()

    @Test
    fun anM3uPlaylistIsListedByCategoryAndAChannelPlaysWithItsHeadersAndDrm() {
        bodies["/list.m3u"] = playlist
        // PROVIDER_NAME becomes the page title checked below.
        val activity = open("M3U_URL" to url("/list.m3u"), "PROVIDER_NAME" to "Prov").get()
        val rv = activity.findViewById<RecyclerView>(R.id.rv_channels)
        waitFor("channels loaded") { rv.adapter!!.itemCount == 3 }

        assertEquals("Prov", activity.findViewById<TextView>(R.id.tv_page_title).text.toString())
        val chips = activity.findViewById<RecyclerView>(R.id.rv_categories)
        // In the default portrait configuration the category chips scroll horizontally. The
        // landscape test expects them to be vertical.
        assertEquals(LinearLayoutManager.HORIZONTAL, (chips.layoutManager as LinearLayoutManager).orientation)
        // "All" comes first, followed by the group-title values, News and Sports.
        assertEquals(listOf("All", "News", "Sports"), (0 until 3).map {
            chips.row(it).findViewById<TextView>(R.id.tv_category_name).text.toString()
        })
        chips.row(2).performClick()
        assertEquals(listOf("Sport App"), rowNames(rv))
        // Chip 0 (All) is selected again so the later search and play steps see all three
        // channels.
        chips.row(0).performClick()

        activity.findViewById<View>(R.id.nav_btn_search).performClick()
        // Lower-case "two" matches "News Two", so channel search ignores case.
        activity.findViewById<EditText>(R.id.et_search).setText("two")
        assertEquals(listOf("News Two"), rowNames(rv))
        // Back closes the search bar before anything else and restores the full list of three.
        activity.onBackPressed()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.search_bar_layout).visibility)
        assertEquals(3, rv.adapter!!.itemCount)

        rv.row(0).performClick()
        val play = shadowOf(activity).nextStartedActivity
        assertEquals(TvVideoPlayerActivity::class.java.name, play.component?.className)
        assertEquals(url("/news1.mpd"), play.getStringExtra("video_url"))
        assertEquals("News One", play.getStringExtra("video_title"))
        // Index 0 is News One's position in the shared playlist the player steps through.
        assertEquals(0, play.getIntExtra("current_playlist_index", -1))
        @Suppress("UNCHECKED_CAST")
        assertEquals("NewsUA", (play.getSerializableExtra("http_headers") as Map<String, String>)["User-Agent"])
        assertEquals("clearkey", play.getStringExtra("drm_scheme"))
        // The KODIPROP license_type and license_key lines become drm_scheme and drm_license_key.
        assertEquals("0123:4567", play.getStringExtra("drm_license_key"))
        // The playlist keeps all three entries in file order, including the intent link. News
        // Two's URL is stored without its "|Referer=…" suffix: url("/news2.m3u8") and not the raw
        // line.
        assertEquals(listOf(url("/news1.mpd"), url("/news2.m3u8"), "intent://watch/1#Intent;scheme=app;package=com.example.player;end"),
            PlayerPlaylistManager.playlist.map { it.url })
    }

    @Test
    fun theCategoryDialogCountsAndSearchesGroupsAndAnIntentLinkOpensItsApp() {
        bodies["/list.m3u"] = playlist
        val activity = open("M3U_URL" to url("/list.m3u")).get()
        val rv = activity.findViewById<RecyclerView>(R.id.rv_channels)
        waitFor("channels loaded") { rv.adapter!!.itemCount == 3 }
        // With no PROVIDER_NAME extra the title falls back to "Channels".
        assertEquals("Channels", activity.findViewById<TextView>(R.id.tv_page_title).text.toString())

        activity.findViewById<View>(R.id.btn_choose_category).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val rows = dialog.findViewById<RecyclerView>(R.id.rv_dialog_categories)
        // Each row shows its channel count: All (3) is the total, News has 2 and Sports has 1.
        assertEquals(listOf("All (3)", "News (2)", "Sports (1)"), rowNames(rows))
        dialog.findViewById<EditText>(R.id.et_dialog_search).setText("spo")
        assertEquals(listOf("Sports (1)"), rowNames(rows))
        // Picking a row closes the dialog and filters the channel list to that group.
        rows.row(0).performClick()
        assertFalse(dialog.isShowing)
        assertEquals(listOf("Sport App"), rowNames(rv))
        // Reopened and searched, the chosen category is the one marked.
        activity.findViewById<View>(R.id.btn_choose_category).performClick()
        val again = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.rv_dialog_categories)
        // "s" drops "All (3)", which has no s, and keeps News and Sports.
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.et_dialog_search).setText("s")
        assertEquals(listOf("News (2)", "Sports (1)"), rowNames(again))
        // The marker icon is VISIBLE only on the selected category, Sports. Other rows are
        // INVISIBLE, so row widths stay the same.
        assertEquals(listOf(View.INVISIBLE, View.VISIBLE), (0..1).map { again.row(it).findViewById<View>(android.R.id.icon).visibility })
        ShadowDialog.getLatestDialog().dismiss()

        rv.row(0).performClick()
        val external = shadowOf(activity).nextStartedActivity
        assertEquals("com.example.player", external.`package`)
        assertTrue(external.hasCategory(Intent.CATEGORY_BROWSABLE))
    }

    @Test
    fun aChannelWithSeveralLinksAsksWhichStreamToPlay() {
        // This JSON form is an array of {channel:{name, links:[…]}}, where each link carries name,
        // link, api and scheme. HD's api is a kid:key style pair with scheme 0, and SD's api is a
        // license URL with scheme 1.
        bodies["/sports.json"] = """[{"channel":{"name":"Cup","links":[
            {"name":"HD","link":"${url("/hd.mpd")}","api":"aa:bb","scheme":0},
            {"name":"SD","link":"${url("/sd.mpd")}","api":"${url("/license")}","scheme":1}]}}]"""
        // The same M3U_URL extra carries the JSON list, and it loads into rv_channels like a
        // playlist.
        val activity = open("M3U_URL" to url("/sports.json")).get()
        val rv = activity.findViewById<RecyclerView>(R.id.rv_channels)
        waitFor("channels loaded") { rv.adapter!!.itemCount == 1 }

        // A channel with more than one link opens a chooser dialog instead of starting the player.
        rv.row(0).performClick()
        val chooser = ShadowDialog.getLatestDialog()
        val content = chooser.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        // The chooser's root child 1 is a group whose first child holds one button per link, in
        // link order.
        val links = (content.getChildAt(1) as ViewGroup).getChildAt(0) as ViewGroup
        val buttons = (0 until links.childCount).map { links.getChildAt(it) as Button }
        assertEquals(listOf("HD", "SD"), buttons.map { it.text.toString() })
        buttons[1].performClick()
        val play = shadowOf(activity).nextStartedActivity
        assertEquals(url("/sd.mpd"), play.getStringExtra("video_url"))
        // As this asserts, scheme 1 becomes "widevine" and the link's api URL is passed as the
        // license key.
        assertEquals("widevine", play.getStringExtra("drm_scheme"))
        assertEquals(url("/license"), play.getStringExtra("drm_license_key"))
        // The other links go along as extra_links JSON, so the player can offer HD while SD plays.
        assertTrue(play.getStringExtra("extra_links")!!.contains("/hd.mpd"))
    }

    @Test
    fun anEmptyOrFailedPlaylistShowsNoChannels() {
        // A header-only playlist parses to zero channels.
        bodies["/empty.m3u"] = "#EXTM3U\n"
        // All three failures end the same way: an empty playlist, a 404, and a dropped connection
        // each show "No channels found" with the loading indicator hidden.
        for (path in listOf("/empty.m3u", "/missing.m3u", "/drop.m3u")) {
            val activity = open("M3U_URL" to url(path)).get()
            val noChannels = activity.findViewById<TextView>(R.id.tv_no_channels)
            waitFor("message for $path") { noChannels.visibility == View.VISIBLE }
            assertEquals("No channels found", noChannels.text.toString())
            assertEquals(View.GONE, activity.findViewById<View>(R.id.loading_indicator).visibility)
        }
    }

    @Test
    fun theSilentRefreshRunsOneLoopAtATimeWhileTheListIsShown() {
        bodies["/list.m3u"] = playlist
        val controller = open("M3U_URL" to url("/list.m3u"))
        // autoRefreshJob is private, so reflection reads the job the activity started on resume.
        val field = TvProChannelListActivity::class.java.getDeclaredField("autoRefreshJob").apply { isAccessible = true }
        val first = field.get(controller.get()) as Job
        assertTrue(first.isActive)
        // Pause then resume cancels the first job and starts a second, so at most one refresh loop
        // runs while the list is on screen.
        controller.pause().resume()
        val second = field.get(controller.get()) as Job
        assertTrue(first.isCancelled)
        assertTrue(second.isActive)
    }

    private fun xtream(type: String) = open(
        "XTREAM_API_URL" to url("/x").removeSuffix("/x"), "XTREAM_USER" to "u", "XTREAM_PASS" to "p",
        "XTREAM_TYPE" to type, "PROVIDER_NAME" to "Srv - Live"
    ).get()

    @Test
    fun anXtreamAccountListsStreamsByCategoryAndPlaysTheBuiltUrl() {
        // RecordedRequest.path includes the query string, so the full Xtream query is the key in
        // bodies.
        bodies["/player_api.php?username=u&password=p&action=get_live_categories"] =
            """[{"category_id":"1","category_name":"Kids"},{"category_id":"2","category_name":"News"}]"""
        bodies["/player_api.php?username=u&password=p&action=get_live_streams"] =
            """[{"name":"K1","stream_id":5,"category_id":"1"},{"name":"N1","stream_id":6,"category_id":"2"}]"""
        val activity = xtream("live")
        val rv = activity.findViewById<RecyclerView>(R.id.rv_channels)
        waitFor("streams loaded") { rv.adapter!!.itemCount == 2 }
        // The list stays visible once streams are loaded. The failure cases below check the same
        // thing.
        assertEquals(View.VISIBLE, rv.visibility)
        // The names from get_live_categories follow a leading "All" chip.
        assertEquals(listOf("All", "Kids", "News"), (0 until 3).map {
            activity.findViewById<RecyclerView>(R.id.rv_categories).row(it)
                .findViewById<TextView>(R.id.tv_category_name).text.toString()
        })
        rv.row(1).performClick()
        // Row 1 is N1, whose stream_id is 6. A live stream URL is base/live/user/pass/id.ts, which
        // gives /live/u/p/6.ts.
        assertEquals(url("/live/u/p/6.ts"), shadowOf(activity).nextStartedActivity.getStringExtra("video_url"))
    }

    @Test
    fun xtreamMoviesUseTheirContainerAndEveryFailureShowsItsMessageWithTheListVisible() {
        // Only get_vod_streams is served, and its categories call returns 404, yet the single
        // movie still loads.
        bodies["/player_api.php?username=u&password=p&action=get_vod_streams"] =
            """[{"name":"Film","stream_id":7,"category_id":"3","container_extension":"mkv"}]"""
        val movies = xtream("movie")
        val rv = movies.findViewById<RecyclerView>(R.id.rv_channels)
        waitFor("movies loaded") { rv.adapter!!.itemCount == 1 }
        rv.row(0).performClick()
        // A movie uses its container_extension instead of .ts: stream 7 with mkv becomes
        // /movie/u/p/7.mkv.
        assertEquals(url("/movie/u/p/7.mkv"), shadowOf(movies).nextStartedActivity.getStringExtra("video_url"))

        // An empty series array is a successful call with nothing in it. It shows the no-channels
        // toast and text rather than the API failure message.
        bodies["/player_api.php?username=u&password=p&action=get_series"] = "[]"
        val none = xtream("series")
        waitFor("no streams") { ShadowToast.getTextOfLatestToast() == "No channels found for this category." }
        assertEquals(View.VISIBLE, none.findViewById<View>(R.id.tv_no_channels).visibility)

        // No live bodies are set in this test, so both calls return 404 and the API failure toast
        // appears. The list, loading indicator and refresh state are then checked through the
        // activity's own properties.
        val failed = xtream("live")
        waitFor("failed call") { ShadowToast.getTextOfLatestToast() == "Failed to load from API" }
        assertEquals(View.VISIBLE, failed.rvChannels.visibility)
        assertEquals(View.GONE, failed.loadingIndicator.visibility)
        assertFalse(failed.swipeRefreshLayout.isRefreshing)

        // Once the server is shut down, connections fail outright, which produces the "Network
        // error" toast instead of an HTTP failure.
        server.shutdown()
        val offline = xtream("live")
        waitFor("network error") { ShadowToast.getTextOfLatestToast()?.startsWith("Network error") == true }
        assertEquals(View.VISIBLE, offline.rvChannels.visibility)
    }

    @Test
    @Config(qualifiers = "land")
    fun inLandscapeAFocusedChannelPlaysInTheMiniPlayerWithItsGuideAndWatchNowPlaysIt() {
        // This is the XMLTV time layout: local time digits followed by a zone offset.
        val fmt = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US)
        fun at(minutes: Int) = fmt.format(Date(System.currentTimeMillis() + minutes * 60_000L))
        // "Morning News" runs from 10 minutes ago to 20 minutes ahead, so it is current. "Weather"
        // starts when it ends, so it is next. The channel id matches News One's tvg-id.
        bodies["/guide.xml"] = """<?xml version="1.0"?><tv>
            <channel id="news.one"><display-name>News One</display-name></channel>
            <programme channel="news.one" start="${at(-10)}" stop="${at(20)}"><title>Morning News</title></programme>
            <programme channel="news.one" start="${at(20)}" stop="${at(50)}"><title>Weather</title></programme>
            </tv>"""
        bodies["/list.m3u"] = playlist
        val activity = open("M3U_URL" to url("/list.m3u")).get()
        val rv = activity.findViewById<RecyclerView>(R.id.rv_channels)
        waitFor("channels loaded") { rv.adapter!!.itemCount == 3 }
        // With the land qualifier the category list stacks vertically beside the channels.
        assertEquals(LinearLayoutManager.VERTICAL,
            (activity.findViewById<RecyclerView>(R.id.rv_categories).layoutManager as LinearLayoutManager).orientation)

        // No row has had focus yet, so Watch Now only shows a toast.
        activity.findViewById<View>(R.id.btn_watch_now).performClick()
        assertEquals("Please select a channel first", ShadowToast.getTextOfLatestToast())

        val row = rv.row(0)
        // The row's focus listener is called directly, as if focus moved onto it. Focus is what
        // loads the mini player.
        row.onFocusChangeListener.onFocusChange(row, true)
        val player = activity.findViewById<PlayerView>(R.id.mini_player_view).player
        assertNotNull(player)
        // The mini player is given the focused channel's stream URL.
        assertEquals(url("/news1.mpd"), player!!.currentMediaItem?.localConfiguration?.uri.toString())
        assertEquals("News One", activity.findViewById<TextView>(R.id.tv_mini_channel_name).text.toString())
        val now = activity.findViewById<TextView>(R.id.tv_current_show_name)
        // The guide is fetched from the playlist's x-tvg-url in the background, so the test waits
        // for the current show name.
        waitFor("guide shown") { now.text.toString() == "Morning News" }
        assertEquals("Weather", activity.findViewById<TextView>(R.id.tv_next_show_name).text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<ScrollView>(R.id.sv_epg_info).visibility)

        activity.findViewById<View>(R.id.btn_watch_now).performClick()
        // After a row has had focus, Watch Now launches the full player for that channel.
        assertEquals(url("/news1.mpd"), shadowOf(activity).nextStartedActivity.getStringExtra("video_url"))
    }
}
