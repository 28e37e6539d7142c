/*
 * Checks Home's feed, covering banners, category rows, the release row, TV shows, the user's apps
 * and platforms, plus how taps route through a premium gate and the MovieRepository logic behind
 * them. A MockWebServer dispatcher serves the Home API, an external category, TV show lists, apps
 * and user info, and volatile fields and a latch changed by tests alter its answers mid-run, since
 * it runs on server threads. MovieRepository is shared singleton state, so setUp resets it and
 * signs out, and startHome loads its data before building the activity. Helpers first lay out the
 * main list at a fixed 1080x6000 so nested rows have children to read.
 */
package com.dortedor.app

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.dortedor.app.model.Movie
import com.dortedor.app.model.TvShow
import com.dortedor.app.repository.MovieRepository
import com.dortedor.app.utils.NetworkClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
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
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class HomeFeedTest {

    private val server = MockWebServer()
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Read by the dispatcher on server threads, hence volatile.
     */
    @Volatile private var homeHangs = false
    @Volatile private var homeCalls = 0
    /**
     * Holds the /slow response until a test counts down, keeping that call in flight.
     */
    private val slowShows = CountDownLatch(1)
    @Volatile private var showsBody = """[{"name": "Show One", "banner": "http://img/s1.jpg", "ottReleaseDate": "2024-01-01"},
        {"name": "Show Two", "ottReleaseDate": "2023-01-01"}]"""
    /**
     * Dates mix dd-MM-yyyy and ISO, only a1 has rating, watch URLs and genre, and two movies name
     * a platform.
     */
    private val home = """{
      "Action": [
        {"id": "a1", "title": "Storm", "releasedate": "01-03-2024", "poster": "http://img/a1.jpg", "rating": 7.5, "genre": ["Action"],
         "releaseott": "Netflix", "releaseottlogo": "http://img/nf.png", "watchNowUrls": {"720p": "http://v/a1.m3u8"}},
        {"id": "a2", "title": "Blaze", "releasedate": "2023-06-01"}],
      "Drama": [{"id": "d1", "title": "Tears", "releasedate": "10-10-2023", "releaseott": "Prime", "releaseottlogo": "http://img/pv.png"}],
      "Comedy": [{"id": "c1", "title": "Laughs", "releasedate": "05-05-2022"}]}"""

    @Before
    fun setUp() {
        val expiry = SimpleDateFormat("dd-MM-yyyy", Locale.US).format(Date(System.currentTimeMillis() + 30L * 86_400_000))
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path!!
                return when {
                    // The increment always makes the test true, so this branch only counts Home
                    // API calls while hanging; NO_RESPONSE leaves each call unanswered.
                    path.startsWith("/home") && homeHangs && ++homeCalls > 0 -> MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE)
                    path.startsWith("/home") -> MockResponse().setBody(home)
                    path.startsWith("/ext") -> MockResponse().setBody("""[{"id": "k1", "title": "Seoul Nights", "releasedate": "01-01-2024"}]""")
                    path.startsWith("/shows") -> MockResponse().setBody(showsBody)
                    // Blocks the server thread for up to 10 s, until slowShows is counted down.
                    path.startsWith("/slow") -> MockResponse().setBody(showsBody).also { slowShows.await(10, TimeUnit.SECONDS) }
                    path.startsWith("/bad") -> MockResponse().setBody("not json")
                    path.startsWith("/apps") -> MockResponse().setBody("""[{"name": "MyTV", "logo": "http://img/tv.png", "url": "http://m3u.test/list.m3u"}]""")
                    path.startsWith("/userinfo/") -> MockResponse().setBody("""{"plan": "Premium", "expiryDate": "$expiry", "displayName": "Ann"}""")
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        server.start()
        // home_category_order ranks drama 1 and action 2, and external_categories adds a row
        // fetched from /ext.
        TestData.firebase("""{"homeapi": {"newapi": "${server.url("/home")}", "home_category_order": {"drama": 1, "action": 2},
              "external_categories": {"Korean Drama": "${server.url("/ext")}"}},
            "tvShows": {"main": "${server.url("/shows")}"}, "ottapps": "${server.url("/apps")}",
            "membership_plans": {"apiurl": {"url": "${server.url("/")}"}}}""")
        System.clearProperty("dortedor.remoteconfig.json")
        TestData.reset()
        TestData.signOut()
    }

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun homeShowsBannersRowsInOrderTvShowsYourAppsAndPlatforms() {
        val home = startHome()

        // Drama (1) and Action (2) come first by the configured order, unranked Comedy follows,
        // and the external category comes last.
        assertEquals(listOf("Drama", "Action", "Comedy", "Korean Drama"), rowTitles(home))
        // Newest first across both date formats: 01-03-2024, then 01-01-2024 from /ext,
        // 10-10-2023, 2023-06-01 and 05-05-2022.
        assertEquals(listOf("Storm", "Seoul Nights", "Tears", "Blaze", "Laughs"), texts(home, R.id.rv_release_new, R.id.movie_title))
        assertEquals(listOf("Show One", "Show Two"), texts(home, R.id.rv_tv_shows, R.id.tv_tv_show_name))
        assertEquals(listOf("MyTV"), texts(home, R.id.rv_your_apps, R.id.tv_app_name))
        assertEquals(listOf("Netflix", "Prime"), texts(home, R.id.rv_platforms, R.id.tv_platform_name))

        val pager = home.findViewById<ViewPager2>(R.id.banner_view_pager)
        val dots = home.findViewById<android.widget.LinearLayout>(R.id.banner_indicators)
        // One dot per banner; five matches the five movies in the release row.
        assertEquals(5, dots.childCount)
        val start = pager.currentItem
        TestData.idle(3_100)
        // 3.1 s of idle time moves the pager on by exactly one page.
        assertEquals(start + 1, pager.currentItem)
        val gold = ContextCompat.getDrawable(app, R.drawable.indicator_gold_selected)!!.constantState
        // Only dot (start + 1) % 5 uses the gold drawable; from page 4 the wrap selects dot 0.
        assertEquals((0 until 5).map { it == (start + 1) % 5 }, (0 until 5).map { (dots.getChildAt(it) as ImageView).drawable.constantState == gold })
    }

    @Test
    fun itemsOpenTheirScreensBehindThePremiumGate() {
        val home = startHome()
        // No user is signed in, so every tap lands on PrimeBuyActivity.
        bannerView(home).performClick()
        opened(PrimeBuyActivity::class.java)
        for (rv in listOf(R.id.rv_release_new, R.id.rv_tv_shows, R.id.rv_your_apps)) {
            item(home, rv, 0).performClick()
            opened(PrimeBuyActivity::class.java)
        }
        // Child 0 of the main list is the header, so child 1 is the first category row, Drama.
        item(home, R.id.rv_main_categories, 1).findViewById<RecyclerView>(R.id.rv_movies_horizontal).getChildAt(0).performClick()
        opened(PrimeBuyActivity::class.java)

        // Once u1 is premium, the same taps reach the detail screens.
        assertTrue(TestData.checkPremium("u1"))
        val banner = bannerView(home)
        banner.performClick()
        var next = opened(MovieDetailActivity::class.java)
        assertEquals(banner.findViewById<TextView>(R.id.tv_banner_title).text.toString(), next.getStringExtra("MOVIE_TITLE"))

        item(home, R.id.rv_release_new, 0).performClick()
        next = opened(MovieDetailActivity::class.java)
        assertEquals("a1", next.getStringExtra("MOVIE_ID"))
        assertEquals(7.5, next.getDoubleExtra("MOVIE_RATING", 0.0), 0.0)
        assertEquals(hashMapOf("720p" to "http://v/a1.m3u8"), next.getSerializableExtra("MOVIE_WATCH_URLS"))
        assertEquals(arrayListOf("Action"), next.getStringArrayListExtra("MOVIE_GENRE"))
        assertEquals("Netflix", next.getStringExtra("MOVIE_RELEASE_OTT"))

        item(home, R.id.rv_tv_shows, 0).performClick()
        next = opened(TvShowDetailActivity::class.java)
        assertEquals("Show One", (next.getSerializableExtra("TV_SHOW_DATA") as TvShow).name)

        item(home, R.id.rv_your_apps, 0).performClick()
        next = opened(TvProChannelListActivity::class.java)
        assertEquals("http://m3u.test/list.m3u", next.getStringExtra("M3U_URL"))
        assertEquals("MyTV", next.getStringExtra("PROVIDER_NAME"))

        item(home, R.id.rv_platforms, 0).performClick()
        next = opened(CategoryActivity::class.java)
        // The platform's category id is its name with a platform_ prefix.
        assertEquals("platform_Netflix", next.getStringExtra("category_id"))
        assertEquals("Netflix", next.getStringExtra("platform_name"))

        item(home, R.id.rv_main_categories, 1).findViewById<View>(R.id.section_see_all_button).performClick()
        next = opened(CategoryActivity::class.java)
        assertEquals("Drama", next.getStringExtra("CATEGORY_ID"))
    }

    @Test
    fun aSecondStartShowsTheCachedFeedFirstAndTvShowRefreshesReachTheRow() {
        val first = startHome()
        // Waits until the feed is cached on disk, which the second start depends on.
        TestData.waitFor { File(app.filesDir, "cached_api_json.json").exists() }

        // A refreshed TV-show list replaces the row; an empty one hides it.
        showsBody = """[{"name": "Show Three", "ottReleaseDate": "2025-01-01"}, {"name": "Show Four", "ottReleaseDate": "2022-01-01"}]"""
        // A new load pushes its list straight into the row already on screen.
        MovieRepository.loadTvShowsFromUrls(listOf(server.url("/shows").toString()))
        TestData.waitFor { texts(first, R.id.rv_tv_shows, R.id.tv_tv_show_name).firstOrNull() == "Show Three" }
        assertEquals(listOf("Show Three", "Show Four"), texts(first, R.id.rv_tv_shows, R.id.tv_tv_show_name))
        showsBody = "[]"
        MovieRepository.loadTvShowsFromUrls(listOf(server.url("/shows").toString()))
        TestData.waitFor { first.findViewById<View>(R.id.layout_tv_shows).visibility == View.GONE }
        assertEquals(View.GONE, first.findViewById<View>(R.id.layout_tv_shows).visibility)

        // Second start: the Home API never answers, the cached feed shows.
        homeHangs = true
        // Clears repository state, so with the Home API hanging the second Home can only fill its
        // rows from the cached file.
        TestData.reset()
        val second = startHome(waitForFeed = false)
        // homeCalls == 1 proves the API was asked once yet never answered, while the rows still
        // appear.
        TestData.waitFor { homeCalls == 1 && rowTitles(second).take(3) == listOf("Drama", "Action", "Comedy") }
        assertEquals(1, homeCalls)
        assertEquals(listOf("Drama", "Action", "Comedy"), rowTitles(second).take(3))
    }

    @Test
    fun theRepositoryReadsThreeDateFormatsDropsUntitledMoviesAndKeepsReleaseNowFirst() {
        // Lower-case keys rank b before a, so category B precedes A.
        MovieRepository.categoryPriorityMap.putAll(mapOf("b" to 0, "a" to 1))
        MovieRepository.processApiData(mapOf(
            "A" to listOf(Movie(id = "m1", title = "Dd", releasedate = "02-01-2020"), Movie(title = "", releasedate = "01-01-2030")),
            "B" to listOf(Movie(id = "m2", title = "Iso", releasedate = "2021-03-04"), Movie(title = "Us Day!", releasedate = "12-25-2022"))))
        TestData.idle()

        val all = MovieRepository.allMovies.value!!
        // 12-25-2022 can only be month-day because 25 is no month, so it sorts newest; then
        // 2021-03-04, then 02-01-2020 read as day-month.
        assertEquals(listOf("Us Day!", "Iso", "Dd"), all.map { it.title })
        // A movie without an id gets one from its title: lower-cased, with the space and "!" each
        // as "_", plus the suffix "_0".
        assertEquals("us_day__0", all[0].id)
        // release_new always heads the list, ahead of the ranked categories.
        assertEquals(listOf("release_new", "B", "A"), MovieRepository.categories.value!!.map { it.id })
    }

    @Test
    fun aLaterCategoryMapKeepsTheMoviesAndPlatformsAlreadyLoaded() {
        // The Home API's data, then an external category that comes as a map, as ExternalCategoriesListener passes it.
        MovieRepository.processApiData(mapOf("Action" to listOf(Movie(id = "a1", title = "Storm", releaseott = "Netflix", releaseottlogo = "http://img/nf.png"))))
        // The second map adds to movieMap and platforms instead of replacing what the first call
        // loaded.
        MovieRepository.processApiData(mapOf("Anime" to listOf(Movie(id = "k2", title = "Ninja", releaseott = "Crunchy", releaseottlogo = "http://img/cr.png"))))
        TestData.idle()

        assertEquals(setOf("a1", "k2"), MovieRepository.movieMap.keys)
        // Both platforms remain, in alphabetical order.
        assertEquals(listOf("Crunchy", "Netflix"), MovieRepository.platforms.value!!.map { it.name })
    }

    @Test
    fun anUnreadableHomeApiAnswerEndsOnlyItsOwnLoadingTask() {
        // The shared OkHttp client's dispatcher counts in-flight calls across both loads.
        val calls = NetworkClient.get().dispatcher
        MovieRepository.loadTvShowsFromUrls(listOf(server.url("/slow").toString()))
        MovieRepository.fetchMoviesFromApi(server.url("/bad").toString())
        // The bad JSON sets the error while the slow shows call is still running.
        TestData.waitFor { MovieRepository.error.value == "Error parsing JSON" && calls.runningCallsCount() == 1 }
        TestData.idle()
        // Loading stays true because the shows task has not finished; the failed parse ends only
        // its own task.
        assertEquals(true, MovieRepository.isLoading.value)

        slowShows.countDown()
        // Once the latch opens and the last call ends, loading turns false.
        TestData.waitFor { calls.runningCallsCount() == 0 && MovieRepository.isLoading.value == false }
        assertEquals(false, MovieRepository.isLoading.value)
    }

    private fun startHome(waitForFeed: Boolean = true): HomeActivity {
        // As SplashActivity does before it opens Home.
        MovieRepository.loadAllData()
        val intent = Intent(app, HomeActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        val home = Robolectric.buildActivity(HomeActivity::class.java, intent).setup().get()
        // Ready when there are four category rows, five releases, two shows and one app, matching
        // the stub data.
        if (waitForFeed) TestData.waitFor {
            rowTitles(home).size == 4 && texts(home, R.id.rv_release_new, R.id.movie_title).size == 5 &&
                texts(home, R.id.rv_tv_shows, R.id.tv_tv_show_name).size == 2 && texts(home, R.id.rv_your_apps, R.id.tv_app_name).size == 1
        }
        return home
    }

    private fun opened(screen: Class<*>): Intent = shadowOf(app).nextStartedActivity!!.also { assertEquals(screen.name, it.component?.className) }

    private fun lay(view: View) {
        // Exact specs force a 1080x6000 layout so every row and nested list creates its child
        // views.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1080, 6000)
    }

    /** Lays the Home list out (its first row is the header with the banners and fixed rows) and returns child [index] of [rvId]. */
    private fun item(home: HomeActivity, rvId: Int, index: Int): View {
        lay(home.findViewById(R.id.rv_main_categories))
        return home.findViewById<RecyclerView>(rvId).getChildAt(index)
    }

    private fun texts(home: HomeActivity, rvId: Int, textId: Int): List<String> {
        lay(home.findViewById(R.id.rv_main_categories))
        val rv = home.findViewById<RecyclerView>(rvId) ?: return emptyList()
        return (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(textId).text.toString() }
    }

    private fun rowTitles(home: HomeActivity): List<String> {
        val rv = home.findViewById<RecyclerView>(R.id.rv_main_categories)
        lay(rv)
        // Starts at 1 to skip the header.
        return (1 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.section_title).text.toString() }
    }

    private fun bannerView(home: HomeActivity): View {
        lay(home.findViewById(R.id.rv_main_categories))
        val pager = home.findViewById<ViewPager2>(R.id.banner_view_pager)
        // ViewPager2's first child is its internal RecyclerView, whose holder at currentItem is
        // the banner on screen.
        return (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(pager.currentItem)!!.itemView
    }
}
