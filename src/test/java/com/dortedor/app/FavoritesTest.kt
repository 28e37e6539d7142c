/*
 * Follows one channel from the pro channel list and one from the free channel grid into
 * favourites, then checks that FavoriteActivity lists, plays and removes them. Each test gets a
 * fresh favourites database and a reset, signed-out app. The pro playlist is served by
 * MockWebServer, and the free channels come from the config set through TestData.firebase. Rows
 * are reached through row, which lays the RecyclerView out and returns the view at one adapter
 * position.
 */
package com.dortedor.app

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dortedor.app.db.AppDatabase
import com.dortedor.app.utils.PlayerPlaylistManager
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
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
class FavoritesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()

    @Before
    fun setUp() {
        // A fresh favourites database for this test's application.
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        TestData.reset()
        TestData.signOut()
    }

    @After
    fun stop() = server.shutdown()

    /**
     * Fails with the given label when TestData.waitFor reports that the condition never held.
     */
    private fun waitFor(what: String, cond: () -> Boolean) = assertTrue(what, TestData.waitFor(cond))

    private fun RecyclerView.row(position: Int): View {
        // measure(0, 0) passes unspecified specs, and the layout then creates view holders;
        // without them the lookup is null and !! throws.
        measure(0, 0); layout(0, 0, 1080, 4000)
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun names(rv: RecyclerView) = (0 until rv.adapter!!.itemCount).map {
        rv.row(it).findViewById<TextView>(R.id.tv_channel_name).text.toString()
    }

    @Test
    fun aLongPressAddsOrRemovesAChannelAndFavoritesPlaysOrRemovesIt() {
        // The only queued response answers the first request, the playlist. It holds one channel
        // whose EXTVLCOPT line sets the user agent and whose stream is on this server.
        server.enqueue(MockResponse().setBody("#EXTM3U\n#EXTINF:-1,Pro One\n#EXTVLCOPT:http-user-agent=ProUA\n${server.url("/p1.m3u8")}\n"))
        TestData.firebase("""{"tvChannels":{"News":{"a":{"name":"Free One","url":"${server.url("/f1.m3u8")}"}}}}""")

        val list = Robolectric.buildActivity(TvProChannelListActivity::class.java,
            Intent(app, TvProChannelListActivity::class.java).putExtra("M3U_URL", server.url("/list.m3u").toString())).setup().get()
        val channels = list.findViewById<RecyclerView>(R.id.rv_channels)
        waitFor("playlist loaded") { channels.adapter!!.itemCount == 1 }
        // Each long press toggles the channel: added, removed, added again.
        channels.row(0).performLongClick()
        waitFor("added") { ShadowToast.getTextOfLatestToast() == "Added to Favorites" }
        channels.row(0).performLongClick()
        waitFor("removed") { ShadowToast.getTextOfLatestToast() == "Removed from Favorites" }
        channels.row(0).performLongClick()
        // The third toast has the same text as the first, so the toast count shows when it has
        // arrived.
        waitFor("added again") { ShadowToast.shownToastCount() == 3 }
        assertEquals("Added to Favorites", ShadowToast.getTextOfLatestToast())

        val free = Robolectric.buildActivity(TvChannelsActivity::class.java).setup().get()
        val grid = free.findViewById<RecyclerView>(R.id.rv_tv_channels)
        waitFor("free channels loaded") { grid.adapter!!.itemCount == 1 }
        // Counted first, so that the wait is for this long press's own toast.
        val toasts = ShadowToast.shownToastCount()
        grid.row(0).performLongClick()
        waitFor("its toast") { ShadowToast.shownToastCount() == toasts + 1 }
        assertEquals("Added to Favorites", ShadowToast.getTextOfLatestToast())

        val favorites = Robolectric.buildActivity(FavoriteActivity::class.java).setup().get()
        val rv = favorites.findViewById<RecyclerView>(R.id.rv_favorites)
        waitFor("both favourites listed") { rv.adapter!!.itemCount == 2 }
        // Compared as a set, because the order of the two favourites is not asserted.
        assertEquals(setOf("Pro One", "Free One"), names(rv).toSet())
        assertEquals(View.GONE, favorites.findViewById<View>(R.id.tv_empty_favorites).visibility)

        rv.row(names(rv).indexOf("Pro One")).performClick()
        val play = shadowOf(favorites).nextStartedActivity
        assertEquals(TvVideoPlayerActivity::class.java.name, play.component?.className)
        assertEquals(server.url("/p1.m3u8").toString(), play.getStringExtra("video_url"))
        assertEquals("Pro One", play.getStringExtra("video_title"))
        // The user agent from the playlist reaches the player as a request header.
        @Suppress("UNCHECKED_CAST")
        assertEquals("ProUA", (play.getSerializableExtra("http_headers") as Map<String, String>)["User-Agent"])
        // The player receives both favourites as its playlist, together with the index of the
        // tapped one.
        assertEquals(2, PlayerPlaylistManager.playlist.size)
        assertEquals(play.getIntExtra("current_playlist_index", -1),
            PlayerPlaylistManager.playlist.indexOfFirst { it.name == "Pro One" })

        // A long press in Favorites removes the row.
        rv.row(0).performLongClick()
        // The list shrinks only after the removal completes, so it is polled.
        waitFor("one removed") { rv.adapter!!.itemCount == 1 }
        assertEquals("Removed from Favorites", ShadowToast.getTextOfLatestToast())
    }
}
