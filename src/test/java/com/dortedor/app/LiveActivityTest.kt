/*
 * Drives LiveActivity against a MockWebServer that serves a list of playlists, two M3U playlists
 * and a user-info endpoint. Each test seeds the database through TestData and opens the screen. It
 * then checks the provider rows, the match cards, the "more" hand-off and the player intent, or
 * else the plans screen, the proxy shutdown and the error toasts. The static caches on
 * LiveActivity are cleared before each test, and the user is signed out after it.
 */
package com.dortedor.app

import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LiveActivityTest {

    private val server = MockWebServer()
    /**
     * Passed through the playlist's license_key property; the player intent must carry it
     * unchanged.
     */
    private val key = "00112233445566778899aabbccddeeff:ffeeddccbbaa99887766554433221100"

    @Before
    fun start() {
        // The first entry has a user agent, a referrer and clearkey DRM, plus status Upcoming. The
        // second entry has no properties, and the test expects it to show as LIVE.
        val cricket = """
            #EXTM3U
            #EXTINF:-1 group-title="Final" status="Upcoming",Star HD
            #EXTVLCOPT:http-user-agent=LiveAgent
            #EXTVLCOPT:http-referrer=http://ref.test/
            #KODIPROP:inputstream.adaptive.license_type=clearkey
            #KODIPROP:inputstream.adaptive.license_key=$key
            http://s.test/star.mpd
            #EXTINF:-1 group-title="Final",Free Feed
            http://s.test/free.m3u8
        """.trimIndent()
        // live.json lists four sources. "Other" has type json and "Gone" answers 404, and the
        // tests expect only the Cricket and Football rows to appear. Any other path also gets a
        // 404.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = when (request.path) {
                "/live.json" -> MockResponse().setBody("""[
                    {"title":"Cricket","link":"${server.url("/cricket.m3u")}","type":"m3u"},
                    {"title":"Other","link":"${server.url("/other.json")}","type":"json"},
                    {"title":"Gone","link":"${server.url("/gone.m3u")}","type":"m3u"},
                    {"title":"Football","link":"${server.url("/football.m3u")}","type":"m3u"}]""")
                "/cricket.m3u" -> MockResponse().setBody(cricket)
                "/football.m3u" -> MockResponse().setBody("#EXTM3U\n#EXTINF:-1,Goal TV\nhttp://s.test/goal.m3u8\n")
                "/api/userinfo/u-live" -> MockResponse().setBody(
                    """{"plan":"Premium","expiryDate":"31-12-2099","displayName":"Ann","email":"ann@test"}""")
                else -> MockResponse().setResponseCode(404)
            }
        }
        server.start()
        // These statics outlive a single activity. Clearing them keeps one test's results from
        // standing in for another test's fetch.
        LiveActivity.cachedProviderGroups = null
        LiveActivity.cachedAllMatches = null
    }

    @After
    fun stop() {
        server.shutdown()
        TestData.signOut()
    }

    @Test
    fun eachPlaylistBecomesAProviderRowAndAMatchPlaysWithItsHeadersAndDrm() {
        TestData.firebase(data())
        // Goes through membership_plans.apiurl, so the request lands on /api/userinfo/u-live.
        assertTrue(TestData.checkPremium("u-live"))

        val activity = open()
        val rows = activity.findViewById<RecyclerView>(R.id.rv_live_events)

        assertEquals(listOf("Cricket", "Football"), (0 until 2).map {
            rows.row(it).findViewById<TextView>(R.id.tv_provider_header_name).text.toString()
        })
        val matches = rows.row(0).findViewById<RecyclerView>(R.id.rv_provider_matches)
        assertEquals(2, matches.adapter!!.itemCount)
        // The Upcoming status attribute becomes the UPCOMING badge. An entry without a status
        // shows LIVE.
        assertEquals("● UPCOMING", matches.row(0).findViewById<TextView>(R.id.tv_live_status).text.toString())
        assertEquals("● LIVE", matches.row(1).findViewById<TextView>(R.id.tv_live_status).text.toString())

        // The more arrow passes the whole row's matches through the static
        // currentMatchesForCategory rather than through the intent, and only the title goes as an
        // extra.
        rows.row(0).findViewById<View>(R.id.iv_more).performClick()
        val more = shadowOf(activity).nextStartedActivity
        assertEquals(LiveMatchCategoryActivity::class.java.name, more.component?.className)
        assertEquals("Cricket", more.getStringExtra("category_title"))
        assertEquals(listOf("http://s.test/star.mpd", "http://s.test/free.m3u8"),
            LiveActivity.currentMatchesForCategory.map { it.sourceUrl })

        matches.row(0).performClick()
        val player = shadowOf(activity).nextStartedActivity
        assertEquals(TvVideoPlayerActivity::class.java.name, player.component?.className)
        assertEquals("http://s.test/star.mpd", player.getStringExtra("video_url"))
        @Suppress("UNCHECKED_CAST")
        val headers = player.getSerializableExtra("http_headers") as Map<String, String>
        assertEquals("LiveAgent", headers["User-Agent"])
        assertEquals("http://ref.test/", headers["Referer"])
        assertEquals("clearkey", player.getStringExtra("drm_scheme"))
        assertEquals(key, player.getStringExtra("drm_license_key"))
        assertTrue(player.getBooleanExtra("is_live_tv", false))
    }

    @Test
    fun aFreeUserTappingAMatchGetsThePlans() {
        TestData.firebase(data())
        // Signing out after seeding makes this a free user, so a match tap must open the plans
        // screen, not the player.
        TestData.signOut()

        val activity = open()
        // Row 1 is Football; its only match is Goal TV.
        activity.findViewById<RecyclerView>(R.id.rv_live_events).row(1)
            .findViewById<RecyclerView>(R.id.rv_provider_matches).row(0).performClick()

        assertEquals(PrimeBuyActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun withAProxySetTheScreenClosesWithoutFetching() {
        TestData.firebase(data())
        val app = RuntimeEnvironment.getApplication()
        // With a global HTTP proxy set, the screen must finish and the mock server must see no
        // request at all.
        Settings.Global.putString(app.contentResolver, Settings.Global.HTTP_PROXY, "10.1.2.3:8080")

        val controller = Robolectric.buildActivity(LiveActivity::class.java).setup()
        TestData.idle(realMillis = 500)

        assertTrue(controller.get().isFinishing)
        assertEquals(0, server.requestCount)
    }

    @Test
    fun aMissingOrFailingPlaylistListIsReported() {
        // With no livepage node there is no URL to fetch, which gives the first toast.
        TestData.firebase("{}")
        Robolectric.buildActivity(LiveActivity::class.java).setup()
        TestData.waitFor { ShadowToast.getTextOfLatestToast() == "Live URL not found in Database" }
        assertEquals("Live URL not found in Database", ShadowToast.getTextOfLatestToast())

        // Starting and then stopping a server yields a URL with nothing listening, so the fetch
        // fails to connect.
        val dead = MockWebServer().apply { start() }
        val deadUrl = dead.url("/live.json").toString()
        dead.shutdown()
        TestData.firebase("""{"livepage":{"url":"$deadUrl"}}""")
        val activity = Robolectric.buildActivity(LiveActivity::class.java).setup().get()
        TestData.waitFor { ShadowToast.getTextOfLatestToast() == "Failed to fetch categories" }

        assertEquals("Failed to fetch categories", ShadowToast.getTextOfLatestToast())
        // The failed fetch leaves the row adapter empty.
        assertEquals(0, activity.findViewById<RecyclerView>(R.id.rv_live_events).adapter!!.itemCount)
    }

    /**
     * membership_plans.apiurl.url is the /api base, so user lookups go to /api/userinfo/<id> on
     * the same server.
     */
    private fun data() = """{"livepage":{"url":"${server.url("/live.json")}"},
        "membership_plans":{"apiurl":{"url":"${server.url("/api")}"}}}"""

    private fun open(): LiveActivity {
        val activity = Robolectric.buildActivity(LiveActivity::class.java, Intent()).setup().get()
        val rows = activity.findViewById<RecyclerView>(R.id.rv_live_events)
        // Both playlists have loaded only when two rows exist.
        TestData.waitFor { rows.adapter!!.itemCount == 2 }
        return activity
    }
}
