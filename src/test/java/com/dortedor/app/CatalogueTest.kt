/*
 * Drives the category grid, search, TV show list and detail, and the movie detail screen under
 * Robolectric against one MockWebServer. That server plays the Home feed, the TV show list, the
 * remote search, the status server and the detail API. Each test starts from resetCatalogue and a
 * signed-out user, and signs in through TestData.checkPremium when it needs a premium path, since
 * a free user's taps lead to PrimeBuyActivity. The screens load asynchronously, so assertions
 * follow waitFor polls, and texts lays a RecyclerView out before its children are read. Detail
 * screens are always opened with the intent the category grid itself sends, taken from the
 * started-activity queue.
 */
package com.dortedor.app

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dortedor.app.repository.MovieRepository
import com.dortedor.app.utils.NetworkClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Category, Search, TV shows and the movie detail screen, all fed by the Home API and the status server. */
@RunWith(RobolectricTestRunner::class)
class CatalogueTest {

    /**
     * One server per test: the dispatcher set in setUp answers by path, and tearDown shuts it
     * down.
     */
    private val server = MockWebServer()
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Base URL for every media link in the feed. HEAD requests under it report a size and every
     * other request gets a 404, so posters and streams never load content.
     */
    private val v get() = server.url("/v/").toString()
    /**
     * Counted down when the remote search for "tears" arrives, which releases the held "hero"
     * answer.
     */
    private val tearsAsked = CountDownLatch(1)

    /**
     * Category keys map to arrays of items, and "All" holds the items the detail tests open by
     * title. Release dates come as both dd-MM-yyyy and yyyy-MM-dd, so sorting must read both. Each
     * All item gives the detail screen one way to find streams: quality maps, episodes, servers,
     * season-tagged keys, the detail API (n1), or a detail request that fails (x1).
     */
    private fun home(): String {
        // Twelve season-1 episodes with their numbers as strings, enough to be split into chunks
        // of ten.
        val season1 = (1..12).joinToString(",") { """{"episode_number": "$it", "season_number": "1", "streamingurl": "${v}s1e$it.m3u8"}""" }
        return """{
          "Action": [{"id": "a1", "title": "Old Hero", "releasedate": "01-01-2020", "poster": "${v}a1.jpg", "backdrop_path": "${v}a1b.jpg",
                      "releaseott": "Netflix", "type": "MOVIE", "watchNowUrls": {"1080p": "${v}a1.m3u8"}},
                     {"id": "a2", "title": "New Hero", "releasedate": "2024-05-01", "releaseott": "Prime"}],
          "Drama": [{"id": "d1", "title": "Tears", "releasedate": "10-10-2023", "releaseott": "netflix"},
                    {"id": "d2", "title": "Heroes Rise", "releasedate": "01-01-2022"}],
          "All": [{"id": "m1", "title": "Hero", "rating": 8.5, "language": "Hindi", "genre": ["Action", "Drama"],
                   "description": "${"A long tale of a hero. ".repeat(30)}", "releaseottlogo": "${v}ott.png",
                   "watchNowUrls": {"1080p": "${v}m1-1080.m3u8", "720p": "${v}m1-720.m3u8"}, "webUrls": {"720p": "${v}m1-720.mp4", "480p": "${v}m1-480.mp4"}},
            {"id": "s1", "title": "Saga", "episodes": [$season1,
              {"title": "Finale", "episode_number": "1", "season_number": "2", "qualities": {"720p": "${v}f720.m3u8", "1080p": "${v}f1080.m3u8"}}]},
            {"id": "w1", "title": "Servers", "watchNow": {"servers": {"Alpha": {"1080p": "${v}w1080.m3u8", "720p": "${v}w720.m3u8"}}}},
            {"id": "t1", "title": "Seasons", "watchNowUrls": {"S1_720p": "${v}t1.m3u8", "S2_1080p": "${v}t2.m3u8", "Trailer": "${v}tt.m3u8"}},
            {"id": "n1", "title": "Nolink"}, {"id": "x1", "title": "Broken"}]}"""
    }

    /**
     * Old Town has the older ottReleaseDate, so it lists after Dark Sea. Dark Sea's second episode
     * has no name and an empty URL.
     */
    private fun shows() = """[{"name": "Old Town", "ottReleaseDate": "2020-01-01"},
        {"name": "Dark Sea", "year": "2023", "rating": "8.1", "language": "English", "genre": "Drama", "ottReleaseDate": "2023-01-01", "streaming": "Netflix",
         "episodes": [{"episodeCode": "S01E01", "episodeName": "Pilot", "episodeUrl": "${v}ds1.m3u8"}, {"episodeCode": "S01E02", "episodeUrl": ""}]}]"""

    @Before
    fun setUp() {
        // An expiry 30 days ahead (86,400,000 ms per day), written as dd-MM-yyyy, so the Premium
        // plan the status server reports is still active.
        val expiry = SimpleDateFormat("dd-MM-yyyy", Locale.US).format(Date(System.currentTimeMillis() + 30L * 86_400_000))
        server.dispatcher = object : Dispatcher() {
            // Branches are tried in order, so the HEAD rule for /v/ must come before its 404 rule.
            // Anything unmatched, such as the detail request for x1, loses its connection.
            override fun dispatch(request: RecordedRequest): MockResponse = when {
                request.path!!.startsWith("/home") -> MockResponse().setBody(home())
                request.path!!.startsWith("/shows") -> MockResponse().setBody(shows())
                // The remote search: "hero" answers only once "tears" is asked, "tears" a second later.
                request.path == "/api/search?search=hero" -> MockResponse().setBody("[]").also { tearsAsked.await(10, TimeUnit.SECONDS) }
                // The one-second body delay means the released empty "hero" answer arrives while
                // the "tears" answer is still pending.
                request.path == "/api/search?search=tears" -> MockResponse().setBody("""[{"id": "r1", "title": "Tears Again"}]""")
                    .setBodyDelay(1, TimeUnit.SECONDS).also { tearsAsked.countDown() }
                request.path!!.startsWith("/userinfo/") -> MockResponse().setBody("""{"plan":"Premium","expiryDate":"$expiry"}""")
                // 1610612736 bytes is 1.5 × 1024³, which the detail screen shows as "1.5 GB".
                request.path!!.startsWith("/v/") && request.method == "HEAD" -> MockResponse().setHeader("Content-Length", "1610612736")
                request.path!!.startsWith("/v/") -> MockResponse().setResponseCode(404)
                // Detail API answer for n1 at the server root. Beta names its server under
                // "server" and has no quality, while Alpha uses "name" and "quality".
                request.path == "/api/movie-detail?id=n1" -> MockResponse().setBody(
                    """{"data": {"links": [{"server": "Beta", "url": "${v}n1b.m3u8"}, {"name": "Alpha", "quality": "1080p", "url": "${v}n1a.m3u8"}]}}""")
                else -> MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
            }
        }
        // Started before the config is written, because the config embeds this server's port.
        server.start()
        // The Home API URL has a path: the detail API sits at the root of the same host and port.
        TestData.firebase("""{"homeapi": {"newapi": "${server.url("/home/feed.json")}"}, "tvShows": {"show1": "${server.url("/shows")}"},
            "membership_plans": {"apiurl": {"url": "${server.url("/")}"}}}""")
        resetCatalogue()
        // Every test starts signed out, and premium paths call TestData.checkPremium themselves.
        TestData.signOut()
    }

    @After
    fun tearDown() = server.shutdown()

    // Job 8: a row's "See all" on Home.
    @Test
    fun aCategoryListsNewestFirstAndATapOpensTheDetailForPremiumOnly() {
        // Action holds only a1 and a2, so a count of two means the feed has loaded.
        val rv = category("CATEGORY_ID", "Action", "CATEGORY_TITLE", "Action").findViewById<RecyclerView>(R.id.category_movies_recyclerview)
        waitFor { rv.adapter!!.itemCount == 2 }
        // Newest first across both date formats: 2024-05-01 ranks New Hero above Old Hero's
        // 01-01-2020.
        assertEquals(listOf("New Hero", "Old Hero"), texts(rv, R.id.movie_title))

        // Child 1 is Old Hero (a1), the item with stream and backdrop data. This first tap is made
        // signed out and only leads to PrimeBuyActivity.
        rv.getChildAt(1).performClick()
        assertEquals(PrimeBuyActivity::class.java.name, started()?.component?.className)
        // Once premium, the same tap opens the detail with a1's fields as extras.
        assertTrue(TestData.checkPremium("u1"))
        rv.getChildAt(1).performClick()
        val detail = started()!!
        assertEquals(MovieDetailActivity::class.java.name, detail.component?.className)
        assertEquals("a1", detail.getStringExtra("MOVIE_ID"))
        assertEquals("MOVIE", detail.getStringExtra("MOVIE_TYPE"))
        assertEquals("${v}a1b.jpg", detail.getStringExtra("MOVIE_BACKDROP_PATH"))
        // Watch URLs travel as a serialized HashMap, so the expected value is built with
        // hashMapOf.
        assertEquals(hashMapOf("1080p" to "${v}a1.m3u8"), detail.getSerializableExtra("MOVIE_WATCH_URLS"))
    }

    @Test
    fun aPlatformShowsOnlyItsMoviesIgnoringCase() {
        // Lowercase extra keys and a platform_ prefix on the id select the platform view.
        val activity = category("category_id", "platform_Netflix", "platform_name", "Netflix", "category_title", "Netflix")
        val rv = activity.findViewById<RecyclerView>(R.id.category_movies_recyclerview)
        waitFor { rv.adapter!!.itemCount > 0 }
        // Tears' platform differs from the wanted one only in case, so it matches and, being newer
        // (2023), ranks before Old Hero. New Hero names another platform and Heroes Rise none, so
        // both are left out.
        assertEquals(listOf("Tears", "Old Hero"), texts(rv, R.id.movie_title))
    }

    @Test
    fun aTitleOfTheUnreachableExternalServerShowsAToastAndNothingToQueryCloses() {
        // Korean is no key of the Home feed. The expected result is the failure toast, a screen
        // that stays open, and an empty list.
        val activity = category("CATEGORY_ID", "Korean", "CATEGORY_TITLE", "Korean")
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Failed to load data", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        assertEquals(0, activity.findViewById<RecyclerView>(R.id.category_movies_recyclerview).adapter!!.itemCount)
        // With no extras there is nothing to query, so the screen finishes at once.
        assertTrue(category().isFinishing)
    }

    // Job 9: the search icon on Home, no extras.
    @Test
    fun aSearchRanksExactThenStartsWithThenContainsAndAResultOpensTheDetail() {
        // Without a query the screen lists all ten distinct feed items.
        val activity = Robolectric.buildActivity(SearchActivity::class.java, Intent(app, SearchActivity::class.java)).setup().get()
        val rv = activity.findViewById<RecyclerView>(R.id.rv_search_results)
        val field = activity.findViewById<EditText>(R.id.search_edit_text)
        waitFor { texts(rv, R.id.movie_title).size == 10 }
        // Dated items come newest first: New Hero 2024, Tears 2023, Heroes Rise 2022, Old Hero
        // 2020.
        assertEquals(listOf("New Hero", "Tears", "Heroes Rise", "Old Hero"), texts(rv, R.id.movie_title).take(4))

        // Surrounding spaces and case are ignored. "Hero" matches exactly, "Heroes Rise" starts
        // with the query, and the other two only contain it.
        field.setText(" HERO ")
        waitFor { texts(rv, R.id.movie_title).size == 4 }
        assertEquals(listOf("Hero", "Heroes Rise", "New Hero", "Old Hero"), texts(rv, R.id.movie_title))

        // A query that matches nothing empties the list and shows the empty-state text quoting the
        // query.
        field.setText("qqq")
        val empty = activity.findViewById<TextView>(R.id.empty_state_text)
        waitFor { empty.visibility == View.VISIBLE }
        assertEquals("No results found for \"qqq\"", empty.text.toString())
        assertEquals(0, rv.adapter!!.itemCount)

        // The remote search is not routed to this server here, and the expected list holds only
        // the local match d1.
        field.setText("tears")
        waitFor { texts(rv, R.id.movie_title) == listOf("Tears") }
        // The first tap meets a free user; after checkPremium the second opens d1's detail.
        rv.getChildAt(0).performClick()
        assertEquals(PrimeBuyActivity::class.java.name, started()?.component?.className)
        assertTrue(TestData.checkPremium("u1"))
        rv.getChildAt(0).performClick()
        assertEquals("d1", started()!!.getStringExtra("MOVIE_ID"))
    }

    @Test
    fun aSearchAnsweredAfterANewerQueryLeavesTheNewerResults() {
        // The remote search server is this test's server.
        val client = NetworkClient::class.java.getDeclaredField("client").apply { isAccessible = true }
        // Replaces the static client with a copy that keeps all requests but sends those for the
        // remote search host to this server, with the same path and query.
        client.set(null, NetworkClient.get().newBuilder().addInterceptor { chain ->
            val url = chain.request().url
            chain.proceed(if (url.host != "fmftp.net") chain.request() else chain.request().newBuilder().url(server.url(url.encodedPath + "?" + url.encodedQuery)).build())
        }.build())
        // The try/finally puts the field back even when an assertion fails.
        try {
            val activity = Robolectric.buildActivity(SearchActivity::class.java, Intent(app, SearchActivity::class.java)).setup().get()
            val rv = activity.findViewById<RecyclerView>(R.id.rv_search_results)
            val field = activity.findViewById<EditText>(R.id.search_edit_text)
            waitFor { texts(rv, R.id.movie_title).size == 10 }
            // Asking "hero" holds its remote answer until "tears" is asked, so only the four local
            // hits show.
            field.setText("hero")
            waitFor { texts(rv, R.id.movie_title).size == 4 }
            val shown = mutableListOf<Int>()
            // Records the item count at every full data change from here on.
            rv.adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                override fun onChanged() { shown += rv.adapter!!.itemCount }
            })
            field.setText("tears")
            waitFor { texts(rv, R.id.movie_title) == listOf("Tears", "Tears Again") }
            assertEquals(listOf("Tears", "Tears Again"), texts(rv, R.id.movie_title))
            // Two changes are expected: the local "Tears" at once, then "Tears Again" merged in
            // from the delayed answer. The late empty "hero" answer must change nothing.
            assertEquals(listOf(1, 2), shown)
        } finally {
            // Clears the field, so the client with this test's interceptor is no longer held
            // there.
            client.set(null, null)
        }
    }

    // Job 10: Home's TV Shows row, after Home has loaded the catalogue.
    @Test
    fun theTvShowsListOpensAShowWhoseEpisodePlays() {
        // Signs in first, so a tap on a show opens it instead of PrimeBuyActivity.
        assertTrue(TestData.checkPremium("u1"))
        val rv = tvShows()
        // Child 0 is Dark Sea, the show with episodes.
        rv.getChildAt(0).performClick()
        val open = started()!!
        assertEquals(TvShowDetailActivity::class.java.name, open.component?.className)

        // Built from the intent the list sent, so the show arrives as an extra.
        val detail = Robolectric.buildActivity(TvShowDetailActivity::class.java, open).setup().get()
        assertEquals("Dark Sea", text(detail.findViewById(R.id.tv_detail_name)))
        // Year, star rating, language and genre, joined by a bullet with two spaces on each side.
        assertEquals("2023  •  ★ 8.1  •  English  •  Drama", text(detail.findViewById(R.id.tv_detail_metadata)))
        val episodes = detail.findViewById<RecyclerView>(R.id.rv_episodes)
        // An episode without episodeName is shown by its episodeCode.
        assertEquals(listOf("Pilot", "S01E02"), texts(episodes, R.id.tv_episode_name))
        episodes.getChildAt(0).performClick()
        val play = started()!!
        assertEquals(TvVideoPlayerActivity::class.java.name, play.component?.className)
        assertEquals("${v}ds1.m3u8", play.getStringExtra("videoUrl"))
        // The player title is the show name and the episode name joined by " - ".
        assertEquals("Dark Sea - Pilot", play.getStringExtra("videoTitle"))
    }

    @Test
    fun aFreeUserGetsPrimeBuyForAShowAndAnEpisodeWithoutUrlOrAMissingShowPlaysNothing() {
        // Signed out, the tap on Dark Sea leads to PrimeBuyActivity.
        tvShows().getChildAt(0).performClick()
        assertEquals(PrimeBuyActivity::class.java.name, started()?.component?.className)

        // As TvShowStatusCallback sends it from Home.
        val show = MovieRepository.tvShows.value!!.first { it.name == "Dark Sea" }
        val detail = Robolectric.buildActivity(TvShowDetailActivity::class.java, Intent(app, TvShowDetailActivity::class.java).putExtra("TV_SHOW_DATA", show)).setup().get()
        val episodes = detail.findViewById<RecyclerView>(R.id.rv_episodes)
        // Called only to lay the list out, so that its rows exist as children.
        texts(episodes, R.id.tv_episode_name)
        // Row 1 is S01E02, whose URL is empty: it shows a toast and starts nothing.
        episodes.getChildAt(1).performClick()
        assertEquals("Episode not available", ShadowToast.getTextOfLatestToast())
        assertNull(started())
        // Without the TV_SHOW_DATA extra the detail screen finishes at once.
        assertTrue(Robolectric.buildActivity(TvShowDetailActivity::class.java, Intent(app, TvShowDetailActivity::class.java)).setup().get().isFinishing)
    }

    // Job 11. Real text measuring, so that the long description is collapsed to two lines.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aMovieShowsItsHeaderAndStreamsThatPlayOrDownload() {
        // Opens m1 through the premium tap in the All grid.
        val detail = detail("Hero")
        assertEquals("Hero", text(detail.findViewById(R.id.movie_title)))
        assertEquals("8.5/10", text(detail.findViewById(R.id.movie_rating)))
        assertEquals("Audio :- Hindi", text(detail.findViewById(R.id.movie_language)))
        assertEquals(listOf("Action", "Drama"), kids(detail.findViewById(R.id.movie_genre_container)).map { text(it) })
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.layout_streaming_now).visibility)
        val more = detail.findViewById<TextView>(R.id.tv_read_more)
        val description = detail.findViewById<TextView>(R.id.movie_description)
        assertEquals(View.VISIBLE, more.visibility)
        // The description, one sentence repeated 30 times, overflows two measured lines, so it
        // starts collapsed with the toggle shown.
        assertEquals(2, description.maxLines)
        // Each tap flips between unlimited lines labelled "Show Less" and two lines labelled
        // "...(more)".
        more.performClick()
        assertEquals("Show Less" to Int.MAX_VALUE, text(more) to description.maxLines)
        more.performClick()
        assertEquals("...(more)" to 2, text(more) to description.maxLines)

        // Qualities from watchNowUrls (1080p, 720p) and webUrls (720p, 480p) merge into one row
        // each, highest first.
        assertEquals(listOf("1080P", "720P", "480P"), names(detail))
        // The size comes from a HEAD request after the rows are drawn, so it is polled.
        waitFor { text(rows(detail)[0].findViewById(R.id.movie_size_small)) == "1.5 GB" }
        assertEquals("1.5 GB", text(rows(detail)[0].findViewById(R.id.movie_size_small)))

        // 720P has both a stream and a web file: it plays the stream and passes the 720p mp4 as
        // downloadUrl.
        rows(detail)[1].performClick()
        val play = started()!!
        assertEquals(TvVideoPlayerActivity::class.java.name, play.component?.className)
        assertEquals("${v}m1-720.m3u8", play.getStringExtra("videoUrl"))
        assertEquals("Hero > 720P", play.getStringExtra("videoTitle"))
        assertEquals("${v}m1-720.mp4", play.getStringExtra("downloadUrl"))
        assertTrue(play.getBooleanExtra("is_premium", false))

        // 480P exists only in webUrls, so it downloads: one DownloadManager request, a toast, then
        // the downloads screen.
        rows(detail)[2].performClick()
        assertEquals(1, shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).requestCount)
        assertEquals("Download Started...", ShadowToast.getTextOfLatestToast())
        assertEquals(DownloadActivity::class.java.name, started()?.component?.className)

        // Every other feed title appears once and Hero itself is left out. A set is compared
        // because the order is not fixed here.
        val similar = texts(detail.findViewById(R.id.rv_more_like_this), R.id.movie_title)
        assertEquals(setOf("Old Hero", "New Hero", "Tears", "Heroes Rise", "Saga", "Servers", "Seasons", "Nolink", "Broken"), similar.toSet())
    }

    @Test
    fun aSeriesPagesItsEpisodesByTenPerSeasonAndServersExpandToQualities() {
        // Saga's episodes are spread over seasons 1 and 2.
        val saga = detail("Saga")
        val seasons = saga.findViewById<RecyclerView>(R.id.rv_movie_seasons)
        val chunks = saga.findViewById<RecyclerView>(R.id.rv_episode_chunks)
        // Seasons list highest first, and season 2 starts selected; its single episode needs no
        // chunk bar.
        assertEquals(listOf("Season 2", "Season 1"), texts(seasons, R.id.tv_season_name))
        assertEquals(View.GONE, chunks.visibility)
        assertEquals(listOf("EP 1 - FINALE"), names(saga))
        // An episode with a qualities map shows how many it has instead of a size.
        assertEquals("2 Qualities", text(rows(saga)[0].findViewById(R.id.movie_size_small)))
        // The tap expands the row, and the last child of the options holds its quality choices.
        // Child 0 is 1080p, although the feed lists 720p first.
        rows(saga)[0].performClick()
        (kids(options(saga)).last() as ViewGroup).getChildAt(0).performClick()
        val finale = started()!!
        assertEquals("${v}f1080.m3u8", finale.getStringExtra("videoUrl"))
        // The title path runs item, then episode title, then quality.
        assertEquals("Saga > Finale > 1080P", finale.getStringExtra("videoTitle"))

        // Season 1's twelve episodes are paged by ten, giving chunks "1 - 10" and "11 - 12", with
        // the first chunk shown.
        seasons.getChildAt(1).performClick()
        assertEquals(listOf("1 - 10", "11 - 12"), texts(chunks, R.id.tv_season_name))
        assertEquals((1..10).map { "EPISODE $it" }, names(saga))
        // The second chunk holds episodes 11 and 12. An untitled episode with one streamingurl
        // plays straight away, titled "Episode n".
        chunks.getChildAt(1).performClick()
        assertEquals(listOf("EPISODE 11", "EPISODE 12"), names(saga))
        rows(saga)[1].performClick()
        assertEquals("Saga > Episode 12", started()!!.getStringExtra("videoTitle"))

        // watchNow.servers gives one row per server, named in capitals.
        val servers = detail("Servers")
        assertEquals(listOf("ALPHA"), names(servers))
        // Child 1 of the expanded choices is 720p, which follows 1080p.
        rows(servers)[0].performClick()
        (kids(options(servers)).last() as ViewGroup).getChildAt(1).performClick()
        val alpha = started()!!
        assertEquals("${v}w720.m3u8", alpha.getStringExtra("videoUrl"))
        assertEquals("Servers > Alpha > 720P", alpha.getStringExtra("videoTitle"))
    }

    @Test
    fun aMovieWithoutLinksAsksTheDetailApiOfTheHomeHostAndItsFailureShowsAToast() {
        // n1 has no stream data, so links are requested from the detail API at the Home host's
        // root. Waiting for rows covers that round trip.
        val detail = detail("Nolink")
        waitFor { rows(detail).isNotEmpty() }
        // Server names come from "name" or "server", and a missing quality reads UNKNOWN. Alpha
        // lists before Beta even though the response sends Beta first.
        assertEquals(listOf("ALPHA 1080P", "BETA UNKNOWN"), names(detail))
        rows(detail)[0].performClick()
        assertEquals("${v}n1a.m3u8", started()!!.getStringExtra("videoUrl"))

        // x1's detail request loses its connection, which ends in the failure toast.
        detail("Broken")
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Failed to load links", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun streamKeysAreGroupedBySeasonWithUntaggedKeysUnderTheHighest() {
        // The keys are S1_720p, S2_1080p and Trailer. The S-number picks the season and the
        // underscore becomes a space, while Trailer has no season and goes under season 2, the
        // highest.
        val detail = detail("Seasons")
        val seasons = detail.findViewById<RecyclerView>(R.id.rv_movie_seasons)
        assertEquals(listOf("Season 2", "Season 1"), texts(seasons, R.id.tv_season_name))
        assertEquals(listOf("S2 1080P", "TRAILER"), names(detail))
        seasons.getChildAt(1).performClick()
        assertEquals(listOf("S1 720P"), names(detail))
    }

    @Test
    fun aFreeUserIsSentToPrimeBuyInsteadOfPlayingOrDownloading() {
        // Taken while premium, because only a premium tap sends this intent; signing out
        // afterwards makes the detail screen face a free user.
        val intent = detailIntent("Hero")
        TestData.signOut()
        val detail = Robolectric.buildActivity(MovieDetailActivity::class.java, intent).setup().get()
        // Row 0 (1080P) would play and row 2 (480P) would download. Both lead to PrimeBuyActivity
        // instead, and no download is queued.
        rows(detail)[0].performClick()
        assertEquals(PrimeBuyActivity::class.java.name, started()?.component?.className)
        rows(detail)[2].performClick()
        assertEquals(PrimeBuyActivity::class.java.name, started()?.component?.className)
        assertEquals(0, shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).requestCount)
    }

    /**
     * Extras come as key, value pairs, so their count must be even; passing none gives an intent
     * without extras.
     */
    private fun category(vararg extras: String): Activity {
        val intent = Intent(app, CategoryActivity::class.java)
        for (i in extras.indices step 2) intent.putExtra(extras[i], extras[i + 1])
        return Robolectric.buildActivity(CategoryActivity::class.java, intent).setup().get()
    }

    private fun tvShows(): RecyclerView {
        // Loads the repository data first; the list then waits until both shows are there.
        MovieRepository.loadAllData()
        val rv = Robolectric.buildActivity(TvShowCategoryActivity::class.java, Intent(app, TvShowCategoryActivity::class.java)).setup().get()
            .findViewById<RecyclerView>(R.id.rv_tv_show_category)
        waitFor { rv.adapter!!.itemCount == 2 }
        // Newest ottReleaseDate first.
        assertEquals(listOf("Dark Sea", "Old Town"), texts(rv, R.id.tv_tv_show_name))
        return rv
    }

    /** The intent CategoryActivity sends to a premium user who taps the movie in its grid. */
    private fun detailIntent(title: String): Intent {
        // Signs in so the grid tap opens the detail rather than PrimeBuyActivity.
        assertTrue(TestData.checkPremium("u1"))
        val rv = category("CATEGORY_ID", "All", "CATEGORY_TITLE", "All").findViewById<RecyclerView>(R.id.category_movies_recyclerview)
        // The All key holds six items.
        waitFor { rv.adapter!!.itemCount == 6 }
        // Lays the grid out so that every item is a child that can be found by its title.
        texts(rv, R.id.movie_title)
        kids(rv).first { text(it.findViewById(R.id.movie_title)) == title }.performClick()
        return started()!!
    }

    /**
     * Idles briefly after setup, so that work the screen posts at start has had its turn.
     */
    private fun detail(title: String): MovieDetailActivity =
        Robolectric.buildActivity(MovieDetailActivity::class.java, detailIntent(title)).setup().get().also { TestData.idle(100) }

    /**
     * Takes the next started intent off Robolectric's queue, or null if there is none. Each call
     * consumes one intent, so a later call sees only newer starts.
     */
    private fun started() = shadowOf(app).nextStartedActivity

    private fun options(activity: Activity) = activity.findViewById<LinearLayout>(R.id.options_container)

    /**
     * Only children carrying movie_name_small count as rows, so expanded quality groups are
     * skipped.
     */
    private fun rows(activity: Activity) = kids(options(activity)).filter { it.findViewById<View?>(R.id.movie_name_small) != null }

    private fun names(activity: Activity) = rows(activity).map { text(it.findViewById(R.id.movie_name_small)) }

    private fun kids(group: ViewGroup) = (0 until group.childCount).map { group.getChildAt(it) }

    private fun text(view: View) = (view as TextView).text.toString()

    private fun texts(rv: RecyclerView, id: Int): List<String> {
        // An exact 4000 by 4000 box is large enough for every item in these tests to be laid out
        // as a child.
        rv.measure(View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 4000, 4000)
        return kids(rv).map { text(it.findViewById(id)) }
    }

    /**
     * Polls for up to 15 seconds, idling between checks. It never fails by itself, so a timeout
     * shows up in the assertion that follows.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition() && System.currentTimeMillis() < end) TestData.idle(100, 50)
    }

    /** Forgets the catalogue, the config URLs and the detail screen's premium answer that an earlier test left in the process. */
    private fun resetCatalogue() {
        TestData.reset()
        // The static cachedIsPremium outlives a test within one process, so it is cleared by
        // reflection.
        MovieDetailActivity::class.java.getDeclaredField("cachedIsPremium").apply { isAccessible = true }.set(null, null)
        // Loaded now from this test's data, so that late work of an earlier test finds this test's URLs.
        TestData.loadConfig()
    }
}
