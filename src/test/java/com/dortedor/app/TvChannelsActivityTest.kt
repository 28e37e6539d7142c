/*
 * Tests TvChannelsActivity: category chips and search narrowing the channel grid, and playing a
 * channel with the ad for free users or without it for premium ones. It also covers loading
 * categories from a JSON file named in the Firebase data or from the Firebase node itself, pull to
 * refresh, and D-pad focus at the grid's edges. One dispatcher serves the channel list from
 * channelsJson and answers every status request as premium until 2099, with 404 for all else. Each
 * test writes its Firebase data, resets and reloads the config through startConfig, then opens the
 * screen and waits for rows. Rows are read by laying each list out at 1080 x 1920, and started
 * intents are drained from the application's queue.
 */
package com.dortedor.app

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dortedor.app.adapter.TvChannelAdapter
import com.dortedor.app.model.TvChannel
import com.dortedor.app.utils.PlayerPlaylistManager
import com.dortedor.app.utils.TvFocusHelper
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TvChannelsActivityTest {

    private val server = MockWebServer()
    /**
     * The dispatcher reads this when a request arrives, so the value a test assigns before opening
     * the screen is the one served.
     */
    private var channelsJson = ""

    @Before
    fun start() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = when {
                request.path == "/freetv.json" -> MockResponse().setBody(channelsJson)
                request.path!!.startsWith("/api/userinfo/") -> MockResponse().setBody(
                    """{"plan":"Premium","expiryDate":"31-12-2099","displayName":"Ann","email":"ann@test"}""")
                else -> MockResponse().setResponseCode(404)
            }
        }
        // Started here, so server.url gives this server's address when a test builds its Firebase
        // data.
        server.start()
    }

    @After
    fun stop() {
        server.shutdown()
        // Clears the premium user checkPremium stored, so it cannot make the next test premium.
        TestData.signOut()
    }

    @Test
    fun freeTvChipsFilterTheGridAndAChannelPlaysWithTheAdForFreeUsers() {
        // Four channels, one without a url, so three are playable: the ALL chip counts 3 and
        // SPORTS counts 1.
        channelsJson = """{"News":[{"name":"News One","url":"http://s.test/n1.m3u8"},{"name":"News Two","url":"http://s.test/n2.m3u8"}],
            "Sports":[{"name":"Sport Max","url":"http://s.test/s1.m3u8"},{"name":"No Url"}]}"""
        // Here tvChannels holds a URL, and appupdatelins/tvads names the ad link opened for free
        // users.
        TestData.firebase("""{"tvChannels":"${server.url("/freetv.json")}",
            "appupdatelins":{"tvads":"${server.url("/ad")}"},
            "membership_plans":{"apiurl":{"url":"${server.url("/api")}"}}}""")
        startConfig()
        // Signs out after the config load, so the first tap comes from a free user.
        TestData.signOut()

        val activity = open()
        val chips = activity.findViewById<RecyclerView>(R.id.rv_category_filters)
        val grid = activity.findViewById<RecyclerView>(R.id.rv_tv_channels)

        // Each chip pairs an upper-case category name with its count of playable channels.
        assertEquals(listOf("ALL" to "(3)", "NEWS" to "(2)", "SPORTS" to "(1)"), chipTexts(chips))
        // Tapping the NEWS chip narrows the grid to its two channels.
        chips.row(1).performClick()
        assertEquals(listOf("News One", "News Two"), names(grid))

        // Taps News Two, position 1 of the narrowed grid.
        grid.row(1).performClick()

        val started = startedIntents()
        // single fails unless exactly one player intent is among those started.
        val player = started.single { it.component?.className == TvVideoPlayerActivity::class.java.name }
        assertEquals("http://s.test/n2.m3u8", player.getStringExtra("video_url"))
        // The index is the position in the narrowed list, and the playlist handed to the player is
        // that list, not all channels.
        assertEquals(1, player.getIntExtra("current_playlist_index", -1))
        assertEquals(listOf("News One", "News Two"), PlayerPlaylistManager.playlist.map { it.name })
        // A free user also gets an ACTION_VIEW intent to the ad URL.
        val ad = started.single { it.action == Intent.ACTION_VIEW }
        assertEquals(server.url("/ad").toString(), ad.dataString)

        // A premium user gets only the player.
        assertTrue(TestData.checkPremium("u-tv"))
        grid.row(0).performClick()
        TestData.waitFor { server.requestCount == 3 } // the list, checkPremium's status request, then the tap's refresh
        // The earlier call to startedIntents emptied the queue, so only this tap's intents remain:
        // the player and no ad.
        assertEquals(listOf(TvVideoPlayerActivity::class.java.name), startedIntents().map { it.component?.className })
    }

    @Test
    fun searchFiltersByNameAndBackClosesItBeforeLeaving() {
        // Two names contain news in different case; Toons does not.
        channelsJson = """{"News":[{"name":"News One","url":"http://s.test/n1"},{"name":"Daily NEWS","url":"http://s.test/n2"}],
            "Kids":[{"name":"Toons","url":"http://s.test/k1"}]}"""
        // The config was loaded before the node held the URL: the screen reads the node itself.
        TestData.firebase("{}")
        startConfig()
        // Written after the config load, so the URL is found only by the screen reading the node
        // itself.
        TestData.firebase("""{"tvChannels":"${server.url("/freetv.json")}"}""")
        val activity = open()
        val grid = activity.findViewById<RecyclerView>(R.id.rv_tv_channels)

        activity.findViewById<View>(R.id.nav_btn_search).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.search_mode_layout).visibility)
        // Spaces around the text and lower case still match both News One and Daily NEWS.
        activity.findViewById<EditText>(R.id.et_search).setText("  news ")
        assertEquals(listOf("News One", "Daily NEWS"), names(grid))

        // The first Back leaves search mode, clears the text and shows all 3 channels again
        // instead of closing the screen.
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(activity.isFinishing)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.search_mode_layout).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.normal_nav_layout).visibility)
        assertEquals("", activity.findViewById<EditText>(R.id.et_search).text.toString())
        assertEquals(3, names(grid).size)

        // The second Back, outside search, finishes the screen.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun categoriesFromTheFirebaseTreeAndPullToRefreshReloadsThem() {
        // No Free TV URL: the `tvChannels` node holds the categories; channels without a url and
        // categories left empty are dropped.
        TestData.firebase("""{"tvChannels":{
            "Music":{"a":{"name":"Beat","url":"http://s.test/m1"},"b":{"name":"Broken"}},
            "Empty":{"c":{"name":"Nothing"}}}}""")
        startConfig()
        val activity = open()
        val chips = activity.findViewById<RecyclerView>(R.id.rv_category_filters)
        val grid = activity.findViewById<RecyclerView>(R.id.rv_tv_channels)
        // Beat is the one channel with a url: Broken is dropped, and Empty, left with no channels,
        // gets no chip.
        assertEquals(listOf("ALL" to "(1)", "MUSIC" to "(1)"), chipTexts(chips))
        assertEquals(listOf("Beat"), names(grid))

        // New data, so the chips and grid can only change if the refresh reads the node again.
        TestData.firebase("""{"tvChannels":{"Music":{"a":{"name":"Beat","url":"http://s.test/m1"}},
            "Films":{"f":{"name":"Cinema","url":"http://s.test/f1"}}}}""")
        // The refresh listener is taken from SwipeRefreshLayout's private mListener and called
        // directly, as a pull would call it.
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_tv)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // Two channels in the grid show that the reload has finished.
        TestData.waitFor { names(grid).size == 2 }

        // After ALL the chips here run FILMS before MUSIC.
        assertEquals(listOf("ALL" to "(2)", "FILMS" to "(1)", "MUSIC" to "(1)"), chipTexts(chips))
        // The refresh spinner has stopped once the reload is done.
        assertFalse(swipe.isRefreshing)
    }

    @Test
    fun upOnTheGridsFirstRowAndDownOnItsLastKeepFocusWhereNothingLiesBeyond() {
        // The channel grid as the screen builds it, alone on screen: three columns, rows 0-2 and 3-4.
        val host = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        val grid = RecyclerView(host).apply {
            layoutManager = GridLayoutManager(host, 3)
            TvFocusHelper.setupRecyclerView(this)
            adapter = TvChannelAdapter((1..5).map { TvChannel(name = "C$it", url = "http://s.test/$it") }) {}
        }
        host.setContentView(grid)
        // Focuses the row at position, sends one key down to it and returns the adapter position
        // that holds focus afterwards.
        fun press(position: Int, key: Int): Int {
            grid.row(position).requestFocus()
            grid.focusedChild.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key))
            // Gives 200 ms of looper time to any focus move the key handling posted.
            TestData.idle(200)
            return grid.getChildAdapterPosition(grid.focusedChild)
        }
        // Position 2 is in the first row, so Up keeps focus there.
        assertEquals(2, press(2, KeyEvent.KEYCODE_DPAD_UP))
        // Position 3 is in the last row, which holds only 3 and 4, so Down keeps focus there.
        assertEquals(3, press(3, KeyEvent.KEYCODE_DPAD_DOWN))
    }

    /** Loads the config nodes afresh from this test's Firebase data, as the app does at start. */
    private fun startConfig() {
        // reset must come first, clearing the config manager before loadConfig reads this test's
        // data.
        TestData.reset()
        TestData.loadConfig()
    }

    private fun open(): TvChannelsActivity {
        val activity = Robolectric.buildActivity(TvChannelsActivity::class.java).setup().get()
        val grid = activity.findViewById<RecyclerView>(R.id.rv_tv_channels)
        // Waits until the channel list has filled the grid; if it never does, the activity is
        // still returned after 10 s.
        TestData.waitFor { (grid.adapter?.itemCount ?: 0) > 0 }
        return activity
    }

    private fun startedIntents(): List<Intent> {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // generateSequence stops at the first null, so this drains and returns every intent
        // started since the last call.
        return generateSequence { app.nextStartedActivity }.toList()
    }

    /**
     * Lays out again on every read, so rows that exist only after a filter or refresh get view
     * holders.
     */
    private fun RecyclerView.laidOut(): RecyclerView = apply {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
    }

    /**
     * Inside this class this private row is used instead of the top-level one in TestData; both
     * lay out at the same size.
     */
    private fun RecyclerView.row(position: Int): View = laidOut().findViewHolderForAdapterPosition(position)!!.itemView

    /**
     * Every item is read through row, so all must fit in the 1080 x 1920 layout or the !! in row
     * throws.
     */
    private fun names(grid: RecyclerView) = (0 until grid.adapter!!.itemCount)
        .map { grid.row(it).findViewById<TextView>(R.id.tv_channel_name).text.toString() }

    /**
     * Pairs each chip's name with its count text, for example "ALL" with "(3)".
     */
    private fun chipTexts(chips: RecyclerView) = (0 until chips.adapter!!.itemCount).map {
        val chip = chips.row(it)
        chip.findViewById<TextView>(R.id.tv_filter_name).text.toString() to
            chip.findViewById<TextView>(R.id.tv_filter_count).text.toString()
    }
}
