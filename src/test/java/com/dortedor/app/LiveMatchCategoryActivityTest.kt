/*
 * Tests LiveMatchCategoryActivity with a hand-built list of matches placed in the static
 * LiveActivity.currentMatchesForCategory, the way the more arrow does it. The default time zone is
 * set to UTC so the shown time is fixed, and the original zone is restored afterwards. The mock
 * server answers only user lookups; flag image requests get 404 but are still recorded, so the
 * test can check they were made. The tests check the card texts, the flag fetches and the player
 * extras for a match with sources and one without, plus the plans screen for a free user.
 */
package com.dortedor.app

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dortedor.app.model.LiveMatch
import com.dortedor.app.model.LiveMatchSource
import com.dortedor.app.model.LiveTeam
import com.dortedor.app.model.LiveTeamFlag
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.TimeZone
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LiveMatchCategoryActivityTest {

    private val server = MockWebServer()
    /**
     * Saved so stop() can put the JVM-wide default back after the test forces UTC.
     */
    private val zone = TimeZone.getDefault()
    private val key = "00112233445566778899aabbccddeeff:ffeeddccbbaa99887766554433221100"

    @Before
    fun start() {
        server.dispatcher = object : Dispatcher() {
            // Flag requests fall into the 404 branch. They are still recorded, which is all the
            // flag check needs.
            override fun dispatch(request: RecordedRequest) = if (request.path!!.startsWith("/api/userinfo/"))
                MockResponse().setBody("""{"plan":"Premium","expiryDate":"31-12-2099","displayName":"Ann","email":"ann@test"}""")
            else MockResponse().setResponseCode(404)
        }
        server.start()
        TestData.firebase("""{"membership_plans":{"apiurl":{"url":"${server.url("/api")}"}}}""")
        // With UTC as default, the start time 18:30 shows as 01:00 PM. That means the source time
        // is read with a +05:30 offset: 18:30 minus 5:30 is 13:00.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        // What LiveProviderAdapter's more arrow hands over before it starts the screen.
        LiveActivity.currentMatchesForCategory = listOf(
            LiveMatch(id = "1", matchName = "Final", status = "Live", startTime = "01/02/2030 18:30:00",
                teams = listOf(LiveTeam("Lions", flag = LiveTeamFlag(server.url("/lions.png").toString())),
                    LiveTeam("Tigers", flag = LiveTeamFlag(server.url("/tigers.png").toString()))),
                extraLinks = listOf(
                    LiveMatchSource("HD", "http://s.test/hd.mpd", drmKey = key, userAgent = "UA/1", referer = "http://ref.test/"),
                    LiveMatchSource("SD", "http://s.test/sd.m3u8")),
                sourceUrl = "http://s.test/unused.m3u8"),
            LiveMatch(id = "2", title = "Replay", team1 = "Team 1", team2 = "Team 2", sourceUrl = "http://s.test/replay.m3u8"))
    }

    @After
    fun stop() {
        TimeZone.setDefault(zone)
        server.shutdown()
        TestData.signOut()
    }

    @Test
    fun theProvidersMatchesShowTeamsAndLocalTimeAndPlayTheirFirstSource() {
        assertTrue(TestData.checkPremium("u-match"))
        val activity = open()
        val grid = activity.findViewById<RecyclerView>(R.id.rv_live_event_category)

        // The title comes from the category_title extra that open() puts on the intent.
        assertEquals("Cricket", activity.findViewById<TextView>(R.id.live_event_category_title_textview).text.toString())
        val card = grid.row(0)
        assertEquals(listOf("Final", "Lions", "Tigers", "● LIVE", "Fri, Feb 01, 2030, 01:00 PM"),
            listOf(R.id.tv_match_title, R.id.tv_team1_name, R.id.tv_team2_name, R.id.tv_live_status, R.id.tv_match_time)
                .map { card.findViewById<TextView>(it).text.toString() })
        assertEquals(View.VISIBLE, card.findViewById<View>(R.id.layout_teams).visibility)
        // The flags are fetched from their `flag.src`.
        val asked = mutableSetOf<String>()
        // Each pass drains recorded requests until one takes longer than 10 ms, which ends the
        // sequence. It collects paths ending in .png into asked and stops once both flags are
        // there.
        TestData.waitFor {
            generateSequence { server.takeRequest(10, TimeUnit.MILLISECONDS) }.mapNotNullTo(asked) { it.path?.takeIf { p -> p.endsWith(".png") } }.size >= 2
        }
        assertEquals(setOf("/lions.png", "/tigers.png"), asked)

        // The match has extraLinks, so the first one, HD, plays with its user agent, referrer and
        // clearkey key, and its own sourceUrl is never used.
        card.performClick()
        val player = shadowOf(activity).nextStartedActivity
        assertEquals(TvVideoPlayerActivity::class.java.name, player.component?.className)
        assertEquals(listOf("http://s.test/hd.mpd", "Final", "UA/1", "http://ref.test/", "clearkey", key),
            listOf("video_url", "video_title", "user_agent", "referer", "drm_scheme", "drm_license_key").map { player.getStringExtra(it) })

        // No sources: its sourceUrl plays without DRM; the "Team 1"/"Team 2" placeholders stay hidden.
        val bare = grid.row(1)
        assertEquals(View.GONE, bare.findViewById<View>(R.id.layout_teams).visibility)
        bare.performClick()
        val replay = shadowOf(activity).nextStartedActivity
        // The second match has no extraLinks, so its sourceUrl plays. The DRM scheme and user
        // agent extras are absent, which reads as null.
        assertEquals(listOf("http://s.test/replay.m3u8", "Replay", null, null),
            listOf("video_url", "video_title", "drm_scheme", "user_agent").map { replay.getStringExtra(it) })
    }

    @Test
    fun aFreeUserGetsThePlans() {
        // Signing out before opening makes any card tap lead to the plans screen.
        TestData.signOut()
        val activity = open()

        activity.findViewById<RecyclerView>(R.id.rv_live_event_category).row(0).performClick()

        assertEquals(PrimeBuyActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    private fun open(): LiveMatchCategoryActivity {
        // Only the title travels in the intent; the matches come from the static list set in
        // start().
        val intent = Intent().putExtra("category_title", "Cricket")
        val activity = Robolectric.buildActivity(LiveMatchCategoryActivity::class.java, intent).setup().get()
        TestData.waitFor { activity.findViewById<RecyclerView>(R.id.rv_live_event_category).adapter!!.itemCount == 2 }
        return activity
    }
}
