/*
 * Robolectric tests drive TvProActivity, the provider list screen, against a MockWebServer and a
 * Firebase tree seeded through TestData. The dispatcher answers from the bodies map by exact path
 * and returns 404 for any other path. Each test seeds bodies and Firebase nodes through data(),
 * launches the activity, waits for the asynchronous load to fill rv_providers, then clicks rows
 * and checks the Intent started next. setUp and stop both sign out and reset SecureConfigManager,
 * so one test's URLs and premium status never carry into the next. data() must run before
 * launch(), because the screen reads the tree as it starts.
 */
package com.dortedor.app

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dortedor.app.model.M3uProvider
import com.dortedor.app.utils.SecureConfigManager
import com.google.firebase.database.FirebaseDatabase
import com.google.gson.Gson
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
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
import org.robolectric.util.ReflectionHelpers
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class TvProActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    /**
     * Maps a request path, query string included, to its response body. The dispatcher reads the
     * map on every request, so a test may add entries at any point before the screen fetches them.
     */
    private val bodies = mutableMapOf<String, String>()

    @Before
    fun setUp() {
        // The expiry is now plus 30 × 86,400,000 ms, formatted dd-MM-yyyy. The plan therefore
        // counts as current on whatever day the suite runs.
        val expiry = SimpleDateFormat("dd-MM-yyyy", Locale.US).format(Date(System.currentTimeMillis() + 30 * 86_400_000L))
        bodies["/api/userinfo/ann-dortedor-1"] =
            """{"plan":"Premium","expiryDate":"$expiry","displayName":"Ann","email":"ann@test"}"""
        // A path with no entry in bodies gets a 404, which is how tests produce missing endpoints
        // without extra setup.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                bodies[request.path]?.let { MockResponse().setBody(it) } ?: MockResponse().setResponseCode(404)
        }
        // The server is started here so that url() in every test resolves to this server's host
        // and port.
        server.start()
        TestData.signOut()
        resetSecureConfig()
    }

    @After
    fun stop() {
        server.shutdown()
        // The reset is repeated after the test so that URLs loaded into SecureConfigManager do not
        // reach a test class that runs later.
        resetSecureConfig()
        TestData.signOut()
    }

    private fun url(path: String) = server.url(path).toString()

    /** Firebase data holding [nodes] and the status server; with [premium], Ann is signed in as premium. */
    private fun data(nodes: String, premium: Boolean) {
        // The caller's nodes sit beside membership_plans.apiurl.url, which points at /api on this
        // server. The premium lookup relies on that base to reach the userinfo body set in setUp.
        TestData.firebase("""{$nodes, "membership_plans":{"apiurl":{"url":"${url("/api")}"}}}""")
        // A failed premium lookup fails here instead of surfacing later as a PrimeBuyActivity
        // launch.
        if (premium) assertTrue(TestData.checkPremium("ann-dortedor-1"))
    }

    /** SecureConfigManager keeps an earlier test's URLs: forget them (and load this test's data when [load]). */
    private fun resetSecureConfig(load: Boolean = false) {
        TestData.reset()
        if (load) {
            // Loading comes only after data() has written the tree, so SecureConfigManager picks
            // up this test's endpoint URLs.
            TestData.loadConfig()
            assertTrue(SecureConfigManager.isInitialized)
        }
    }

    private fun waitFor(what: String, cond: () -> Boolean) = assertTrue(what, TestData.waitFor(cond))

    private fun RecyclerView.names(): List<String> {
        // measure(0, 0) measures unbounded, then layout gives a 1080×4000 box. That layout makes
        // the RecyclerView bind a holder for every row; without it,
        // findViewHolderForAdapterPosition returns null and the !! below throws.
        measure(0, 0); layout(0, 0, 1080, 4000)
        // Names come back in adapter order, so comparisons against a list also check ordering.
        return (0 until adapter!!.itemCount).map {
            findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.tv_provider_name).text.toString()
        }
    }

    private fun RecyclerView.click(name: String) {
        // An unknown name gives indexOf -1, so the holder lookup is null and the !! fails the test
        // there.
        val position = names().indexOf(name)
        findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    /**
     * setup() runs the activity through create, start and resume, so its initial load has already
     * begun when this returns.
     */
    private fun launch(intent: Intent = Intent(app, TvProActivity::class.java)) =
        Robolectric.buildActivity(TvProActivity::class.java, intent).setup().get()

    @Test
    fun providersFromTheM3uProUrlAreSearchedAndOpenTheirPlaylistForAPremiumUser() {
        // Alpha has both an m3u and a url field, and the test expects the m3u value to be opened.
        // Beta has only url, which is then used.
        bodies["/pro.json"] = """[{"name":"Alpha","m3u":"${url("/a.m3u")}","url":"${url("/other")}"},{"name":"Beta","url":"${url("/b.m3u")}"}]"""
        bodies["/sport.json"] = """[{"name":"Cricket","url":"${url("/c.m3u")}"}]"""
        // Here m3upro and sportapi are objects holding a url, so the lists come from those JSON
        // endpoints rather than from the tree itself.
        data(""""m3upro":{"url":"${url("/pro.json")}"}, "sportapi":{"url":"${url("/sport.json")}"}""", premium = true)
        resetSecureConfig(load = true)
        val activity = launch()
        val rv = activity.findViewById<RecyclerView>(R.id.rv_providers)
        waitFor("providers listed") { rv.adapter!!.itemCount == 2 }
        assertEquals(listOf("Alpha", "Beta"), rv.names())

        activity.findViewById<View>(R.id.nav_btn_search).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.search_mode_layout).visibility)
        // Upper-case "BET" still matches "Beta", so the filter ignores case.
        activity.findViewById<EditText>(R.id.et_search).setText("BET")
        assertEquals(listOf("Beta"), rv.names())
        activity.findViewById<View>(R.id.btn_close_search).performClick()
        // Closing search clears the query text as well as restoring the full list checked next.
        assertEquals("", activity.findViewById<EditText>(R.id.et_search).text.toString())
        assertEquals(listOf("Alpha", "Beta"), rv.names())

        rv.click("Alpha")
        // nextStartedActivity removes the intent it returns, so each later call sees only
        // activities started after that point.
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(TvProChannelListActivity::class.java.name, opened.component?.className)
        assertEquals(url("/a.m3u"), opened.getStringExtra("M3U_URL"))
        assertEquals("Alpha", opened.getStringExtra("PROVIDER_NAME"))
        rv.click("Beta")
        assertEquals(url("/b.m3u"), shadowOf(activity).nextStartedActivity.getStringExtra("M3U_URL"))

        activity.findViewById<View>(R.id.btn_type_sports).performClick()
        // Switching to Sports triggers a fetch, hence the wait. Switching back to TV Pro shows the
        // earlier list without waiting.
        waitFor("sports listed") { rv.names() == listOf("Cricket") }
        activity.findViewById<View>(R.id.btn_type_tv_pro).performClick()
        assertEquals(listOf("Alpha", "Beta"), rv.names())
    }

    @Test
    fun aPasscodeProviderRefusesAWrongCodeAndAProviderWithItemsOpensANestedList() {
        // Here the m3upro node holds keyed child objects instead of a url. "Locked" carries a
        // passcode, and "Group" carries nested items in place of a playlist.
        data(""""m3upro":{"a":{"name":"Locked","passcode":"1234","m3u":"${url("/l.m3u")}"},
                "b":{"name":"Group","items":[{"name":"Inner","m3u":"${url("/i.m3u")}"}]}}""", premium = true)
        val activity = launch()
        val rv = activity.findViewById<RecyclerView>(R.id.rv_providers)
        waitFor("providers listed") { rv.adapter!!.itemCount == 2 }

        rv.click("Locked")
        val dialog = ShadowDialog.getLatestDialog()
        // The assertions depend on the passcode dialog's view order: the root's child 1 is the
        // EditText, and child 2 is a group whose first child is the unlock button.
        val content = dialog.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        val input = content.getChildAt(1) as EditText
        val unlock = (content.getChildAt(2) as ViewGroup).getChildAt(0) as Button
        input.setText("0000")
        unlock.performClick()
        // After a wrong code the dialog stays open, the input gets an animation, and no activity
        // is started.
        assertTrue(dialog.isShowing)
        assertNotNull(input.animation)
        assertNull(shadowOf(activity).nextStartedActivity)
        input.setText("1234")
        unlock.performClick()
        assertEquals(url("/l.m3u"), shadowOf(activity).nextStartedActivity.getStringExtra("M3U_URL"))

        rv.click("Group")
        // A provider with items reopens TvProActivity itself, so the test launches that intent to
        // check the nested screen.
        val nestedIntent = shadowOf(activity).nextStartedActivity
        assertEquals(TvProActivity::class.java.name, nestedIntent.component?.className)
        val nested = launch(nestedIntent)
        assertEquals("Group", nested.findViewById<TextView>(R.id.tv_title).text.toString())
        // The type toggle is hidden on a nested screen.
        assertEquals(View.GONE, nested.findViewById<View>(R.id.ll_type_toggle).visibility)
        val inner = nested.findViewById<RecyclerView>(R.id.rv_providers)
        // Inner is listed without any wait, so nested items come from the intent's extras and not
        // from the network.
        assertEquals(listOf("Inner"), inner.names())
        inner.click("Inner")
        assertEquals(url("/i.m3u"), shadowOf(nested).nextStartedActivity.getStringExtra("M3U_URL"))
    }

    @Test
    fun aUserWithoutPremiumGetsPrimeBuyForEveryProvider() {
        bodies["/sport.json"] = """[{"name":"Cricket","url":"${url("/c.m3u")}"}]"""
        // Alpha has isPaid false and is still gated for a non-premium user. Here sportapi is a
        // bare URL string rather than an object with url.
        data(""""m3upro":{"a":{"name":"Alpha","m3u":"${url("/a.m3u")}","isPaid":false}},
                "sportapi":"${url("/sport.json")}"""", premium = false)
        val activity = launch()
        val rv = activity.findViewById<RecyclerView>(R.id.rv_providers)
        waitFor("providers listed") { rv.adapter!!.itemCount == 1 }
        rv.click("Alpha")
        assertEquals(PrimeBuyActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        // The Sports tab reads a URL stored directly at `sportapi`.
        activity.findViewById<View>(R.id.btn_type_sports).performClick()
        waitFor("sports listed") { rv.names() == listOf("Cricket") }
        rv.click("Cricket")
        assertEquals(PrimeBuyActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        // The nested screen is built by hand with the two extras it reads: a Gson-serialised
        // provider list and a title.
        val nested = launch(Intent(app, TvProActivity::class.java)
            .putExtra("NESTED_ITEMS_JSON", Gson().toJson(listOf(M3uProvider(name = "Inner", m3u = url("/i.m3u")))))
            .putExtra("CATEGORY_TITLE", "Group"))
        nested.findViewById<RecyclerView>(R.id.rv_providers).click("Inner")
        assertEquals(PrimeBuyActivity::class.java.name, shadowOf(nested).nextStartedActivity.component?.className)
    }

    @Test
    fun pullToRefreshKeepsOneListenerOnTheProvidersAndNoneOnceTheScreenCloses() {
        data(""""m3upro":{"a":{"name":"Alpha","m3u":"${url("/a.m3u")}"}}""", premium = false)
        // The controller is kept so the test can destroy the activity later.
        val screen = Robolectric.buildActivity(TvProActivity::class.java, Intent(app, TvProActivity::class.java)).setup()
        val rv = screen.get().findViewById<RecyclerView>(R.id.rv_providers)
        waitFor("providers listed") { rv.adapter!!.itemCount == 1 }
        val swipe = screen.get().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        // Two refreshes are triggered by calling SwipeRefreshLayout's private mListener through
        // reflection, which stands for two pull gestures.
        repeat(2) {
            (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
                .get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        }
        // After two refreshes exactly one listener watches m3upro, so a refresh replaces the
        // earlier registration instead of adding another.
        assertEquals(1, providerListeners())
        screen.destroy()
        // Destroying the screen leaves no listener at that path.
        assertEquals(0, providerListeners())
    }

    /** How many value listeners the Firebase stand-in holds at `m3upro`. */
    private fun providerListeners() = ReflectionHelpers.getField<List<Any>>(FirebaseDatabase.getInstance(), "registrations")
        .count { ReflectionHelpers.getField<List<String>>(ReflectionHelpers.getField<Any>(it, "query"), "path") == listOf("m3upro") }
}
