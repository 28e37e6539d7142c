/*
 * Tests the live-events grid, which reads events loaded into MovieRepository from the
 * Live-matches-ott URL. Setup seeds the database, loads the config and refreshes the events, and
 * it waits until the repository holds them. After that the activity only reads what is already
 * loaded. The tests tap a card and check the source sheet, the player intent and its extra links,
 * or the plans screen for a free user.
 */
package com.dortedor.app

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dortedor.app.model.LiveMatchSource
import com.dortedor.app.repository.MovieRepository
import com.google.gson.Gson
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LiveEventCategoryActivityTest {

    private val server = MockWebServer()

    @Before
    fun start() {
        // startsWith lets paths with a query string still match. The finished event is expected to
        // be left out of the grid, which holds 2 cards. NOT_STARTED is expected to show as
        // UPCOMING.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = when {
                request.path!!.startsWith("/events.json") -> MockResponse().setBody("""[
                    {"title":"Lions v Tigers","tournament":"Cup","language":"Hindi","status":"LIVE","Category":"Cricket",
                     "startTime":"01/02/2030 18:30:00","streaming_url":{"Main":"http://s.test/main.m3u8","Backup":"http://s.test/backup.m3u8"}},
                    {"title":"Bears v Wolves","status":"NOT_STARTED","streaming_url":{"Main":"http://s.test/bw.m3u8"}},
                    {"title":"Old Final","status":"Match Finished","streaming_url":{"Main":"http://s.test/old.m3u8"}}]""")
                // Any user id gets Premium, so each test picks its own id.
                request.path!!.startsWith("/api/userinfo/") -> MockResponse().setBody(
                    """{"plan":"Premium","expiryDate":"31-12-2099","displayName":"Ann","email":"ann@test"}""")
                else -> MockResponse().setResponseCode(404)
            }
        }
        server.start()
        TestData.firebase("""{"Live-matches-ott":"${server.url("/events.json")}",
            "membership_plans":{"apiurl":{"url":"${server.url("/api")}"}}}""")
        // The app loads the config and the live events at start (Splash); the drawer then opens the screen.
        TestData.reset()
        TestData.loadConfig()
        MovieRepository.refreshLiveEventsSilently()
        // The refresh is asynchronous. Waiting on the first title makes sure the events are in the
        // repository before any activity is built.
        TestData.waitFor { MovieRepository.liveEvents.value?.firstOrNull()?.title == "Lions v Tigers" }
    }

    @After
    fun stop() {
        server.shutdown()
        TestData.signOut()
    }

    @Test
    fun eventsShowTheirBadgesAndEachSourcePlaysWithAllSourcesAsExtraLinks() {
        assertTrue(TestData.checkPremium("u-events"))
        val activity = Robolectric.buildActivity(LiveEventCategoryActivity::class.java).setup().get()
        val grid = activity.findViewById<RecyclerView>(R.id.rv_live_event_category)
        // Two cards, not three: "Old Final" with status Match Finished is dropped.
        TestData.waitFor { grid.adapter!!.itemCount == 2 }

        assertEquals(listOf("Lions v Tigers" to "LIVE", "Bears v Wolves" to "UPCOMING"), (0 until grid.adapter!!.itemCount).map {
            val card = grid.row(it)
            card.findViewById<TextView>(R.id.tv_match_title).text.toString() to
                card.findViewById<TextView>(R.id.tv_live_status).text.toString()
        })

        grid.row(0).performClick()
        val sheet = ShadowDialog.getLatestDialog()
        assertTrue(sheet.isShowing)
        assertEquals("Lions v Tigers", sheet.findViewById<TextView>(R.id.tv_dialog_title).text.toString())
        // "01/02/2030 18:30:00" is read day first, so Feb 01, and it is shown at 06:30 PM.
        assertEquals("Fri, Feb 01, 2030, 06:30 PM", sheet.findViewById<TextView>(R.id.tv_dialog_start_time).text.toString())
        val buttons = sheet.findViewById<LinearLayout>(R.id.layout_play_buttons)
        // One button per streaming_url entry, in the JSON's order.
        assertEquals(listOf("PLAY Main", "PLAY Backup"), (0 until buttons.childCount).map { (buttons.getChildAt(it) as Button).text.toString() })

        // Tapping Backup dismisses the sheet and plays that source. The title is built as event
        // title, LIVE and source name.
        buttons.getChildAt(1).performClick()
        assertFalse(sheet.isShowing)
        val player = shadowOf(activity).nextStartedActivity
        assertEquals(TvVideoPlayerActivity::class.java.name, player.component?.className)
        assertEquals("http://s.test/backup.m3u8", player.getStringExtra("video_url"))
        assertEquals("Lions v Tigers - LIVE - Backup", player.getStringExtra("video_title"))
        // extra_links holds every source as JSON, so the player can switch between Main and
        // Backup.
        val links = Gson().fromJson(player.getStringExtra("extra_links"), Array<LiveMatchSource>::class.java)
        assertEquals(listOf("Main" to "http://s.test/main.m3u8", "Backup" to "http://s.test/backup.m3u8"), links.map { it.title to it.url })
    }

    @Test
    fun aFreeUserGetsThePlansInsteadOfTheSheet() {
        TestData.signOut()
        val activity = Robolectric.buildActivity(LiveEventCategoryActivity::class.java).setup().get()
        TestData.waitFor { activity.findViewById<RecyclerView>(R.id.rv_live_event_category).adapter!!.itemCount == 2 }

        // Row 1 is Bears v Wolves; any card tap by a free user must lead to the plans.
        activity.findViewById<RecyclerView>(R.id.rv_live_event_category).row(1).performClick()

        assertEquals(PrimeBuyActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}
