/*
 * Robolectric tests start TvVideoPlayerActivity with the Intent extras each calling screen builds,
 * then check what the ExoPlayer requests, plays and shows. The MockWebServer dispatcher serves the
 * same two-segment playlist for every .m3u8 path and the same ADTS audio for every .aac path. It
 * also serves a fixed license and EPG body, a premium userinfo answer, and an HTML page under
 * /bad/. start() records each controller so tearDown can close anything a test left open.
 * request() consumes recorded requests in order, so each test asserts network calls in the order
 * the player makes them. Player internals such as the DRM session manager are read by reflection
 * through field() and drmOf().
 */
package com.dortedor.app

import android.app.DownloadManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.AudioManager
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager
import androidx.media3.exoplayer.drm.ExoMediaDrm
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback
import androidx.media3.exoplayer.drm.LocalMediaDrmCallback
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.dortedor.app.model.LiveMatchSource
import com.dortedor.app.model.TvChannel
import com.dortedor.app.utils.EpgParser
import com.dortedor.app.utils.PlayerPlaylistManager
import com.google.gson.Gson
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/** The player as each of its callers starts it, over a local HLS stream (20 s of ADTS audio). */
@RunWith(RobolectricTestRunner::class)
class TvVideoPlayerActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    /**
     * Every controller start() creates is kept here, so tearDown can release players that a test
     * did not close.
     */
    private val started = mutableListOf<ActivityController<TvVideoPlayerActivity>>()
    /**
     * This is the body served at /epg.xml. It is a var so a test can build a guide relative to the
     * current time before the player fetches it.
     */
    private var epg = ""

    /**
     * The kid and the key are each 32 hex digits, which is 16 bytes.
     */
    private val kidHex = "00112233445566778899aabbccddeeff"
    private val keyHex = "ffeeddccbbaa99887766554433221100"
    /**
     * This is the exact JSON the local ClearKey callback must return for kidHex and keyHex. It
     * uses the unpadded base64url fields of the ClearKey license format.
     */
    private val clearKeyJson =
        """{"keys":[{"kty":"oct","k":"_-7dzLuqmYh3ZlVEMyIRAA","kid":"ABEiM0RVZneImaq7zN3u_w"}],"type":"temporary"}"""

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path!!
                return when {
                    // A /bad/ path returns HTML with status 200, so the player fails while parsing
                    // rather than on an HTTP error.
                    path.startsWith("/bad/") -> MockResponse().setBody("<html>gone</html>")
                    ".m3u8" in path -> MockResponse().setBody(PLAYLIST)
                    path.endsWith(".aac") -> MockResponse().setBody(adts())
                    path == "/license" -> MockResponse().setBody("LICENSE")
                    path == "/epg.xml" -> MockResponse().setBody(epg)
                    // The expiry is thirty days ahead, so any premium lookup that reaches this
                    // server succeeds.
                    path.startsWith("/api/userinfo/") -> MockResponse().setBody(
                        """{"plan":"Premium","expiryDate":"${SimpleDateFormat("dd-MM-yyyy", Locale.US)
                            .format(Date(System.currentTimeMillis() + 30 * 86_400_000L))}","displayName":"Ann","email":"ann@test"}"""
                    )
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        server.start()
        PlayerPlaylistManager.clearPlaylist()
        EpgParser.clearEpgCache()
        TestData.firebase("{}")
    }

    @After
    fun tearDown() {
        // Tests that destroy their own activity are skipped here, so destroy is never called twice
        // on one controller.
        started.filter { !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
        server.shutdown()
    }

    // --- Jobs, each with the intent its caller builds ---

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w960dp-h540dp-land")
    fun play_tvShowEpisodePlaysTheHlsStreamUnderItsTitle() {
        // TvShowDetailActivity.playEpisode
        val a = start(player().putExtra("videoUrl", url("/show/s1e1.m3u8")).putExtra("videoTitle", "Show - Pilot"))
        // The playlist is fetched first and then seg0.aac, which the playlist lists by relative
        // path next to /show/s1e1.m3u8.
        request("/show/s1e1.m3u8")
        request("/show/seg0.aac")
        waitFor { a.exo().isPlaying }
        TestData.idle(600)

        assertEquals("Show - Pilot", a.text(R.id.video_title))
        // The total time "00:20" is the two 10.0-second #EXTINF segments of PLAYLIST.
        assertEquals("00:20", a.text(R.id.total_time))
        assertTrue(a.shown(R.id.controls_overlay))
        assertFalse(a.shown(R.id.live_indicator))
        assertFalse(a.shown(R.id.buffering_indicator))
        // No downloadUrl was passed, so the download button is hidden.
        assertFalse(a.shown(R.id.btn_download))

        val decor = a.window.decorView
        // Under NATIVE graphics mode the decor view draws real pixels. The frame is saved as a PNG
        // under target/ for visual inspection.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        File("target/player-hls.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        // The player is kept before destroy because the view's reference is of no use afterwards.
        // It shows that leaving the screen releases the player.
        val exo = a.exo()
        started.last().pause().stop().destroy()
        assertTrue(exo.isReleased)
    }

    @Test
    fun headers_liveMatchSendsItsHeadersOnEveryRequest() {
        // LiveActivity.openMatch: the first link's User-Agent, Referer and Cookie as http_headers
        val a = start(player().putExtra("http_headers", hashMapOf("User-Agent" to "Match/1", "Referer" to "http://ref.test/", "Cookie" to "sid=7"))
            .putExtra("video_url", url("/live/match.m3u8")).putExtra("video_title", "A vs B").putExtra("is_live_tv", true))

        // Both the playlist and its segment carry all three headers, so they apply to every
        // request the player makes, not just the first.
        for (r in listOf(request("/live/match.m3u8"), request("/live/seg0.aac"))) {
            assertEquals("Match/1", r.getHeader("User-Agent"))
            assertEquals("http://ref.test/", r.getHeader("Referer"))
            assertEquals("sid=7", r.getHeader("Cookie"))
        }
        // is_live_tv is what shows the live indicator. The VOD test above expects it to be hidden.
        assertTrue(a.shown(R.id.live_indicator))
    }

    @Test
    fun drm_liveMatchClearKeyPairsGoToALocalCallback() {
        // LiveActivity.openMatch with a ClearKey source
        val a = start(player().putExtra("video_url", url("/live/dash.m3u8")).putExtra("video_title", "DRM match")
            .putExtra("is_live_tv", true).putExtra("drm_scheme", "clearkey").putExtra("drm_license_key", "$kidHex:$keyHex"))
        request("/live/dash.m3u8")

        val drm = drmOf(a)!!
        assertEquals(C.CLEARKEY_UUID, field(drm, "uuid"))
        // A local callback answers key requests from memory, so playback needs no network license
        // call.
        val callback = field(drm, "callback") as LocalMediaDrmCallback
        // The request bytes are ignored, and the callback returns the same JSON whatever it is
        // asked.
        assertEquals(clearKeyJson, String(callback.executeKeyRequest(C.CLEARKEY_UUID, ExoMediaDrm.KeyRequest(ByteArray(1), ""))))
    }

    @Test
    fun controls_networkStreamPlayPauseSeekMuteHideAndBack() {
        // HomeActivity's Network Stream, advanced fields off
        val a = start(player().putExtra("videoUrl", url("/net/stream.m3u8")).putExtra("videoTitle", "Network Stream"))
        // Only a segment request proves the playlist was parsed and playback began. The playlist
        // request is skipped.
        request("/net/seg0.aac")
        val exo = a.exo()
        waitFor { exo.isPlaying }

        a.click(R.id.btn_play_pause)
        assertFalse(exo.playWhenReady)
        a.click(R.id.btn_play_pause)
        assertTrue(exo.playWhenReady)

        // Forward jumps at least 10 s from wherever playback had reached.
        val before = exo.currentPosition
        a.click(R.id.btn_forward)
        assertTrue(exo.currentPosition >= before + 10_000)
        TestData.idle(600)
        // After the UI refreshes, the current time reads 00:1x, somewhere in the eleventh to
        // twentieth second.
        assertTrue(a.text(R.id.current_time).startsWith("00:1"))
        a.click(R.id.btn_rewind)
        // Rewind moves back 10 s, which lands below 10 s.
        assertTrue(exo.currentPosition < 10_000)
        val seekBar = a.findViewById<SeekBar>(R.id.seek_bar)
        // A user-driven progress of 500 seeks to 10,000 ms of the 20 s stream: 500 / 1000 ×
        // 20,000. The bar's scale therefore runs to 1000.
        shadowOf(seekBar).onSeekBarChangeListener.onProgressChanged(seekBar, 500, true)
        assertEquals(10_000, exo.currentPosition)

        a.click(R.id.btn_mute)
        // Mute sets the volume to 0 and unmute restores 1.
        assertEquals(0f, exo.volume)
        a.click(R.id.btn_mute)
        assertEquals(1f, exo.volume)

        // Playing again after the seek, the controls hide 5 s later, well before the stream ends.
        waitFor { exo.isPlaying }
        // The controls hide on their own only while playing, so the test waits for playback to
        // resume first.
        waitFor { !a.shown(R.id.controls_overlay) }
        // Tapping the player view brings the controls back.
        a.click(R.id.player_view)
        assertTrue(a.shown(R.id.controls_overlay))

        a.click(R.id.btn_back)
        assertTrue(a.isFinishing)
    }

    @Test
    fun sources_liveEventLinksFillTheOptionsAndAPickSwitches() {
        // LiveEventCategoryActivity: "PLAY SD" pressed, every link as extra_links
        val links = listOf(LiveMatchSource("HD", url("/ev/hd.m3u8")), LiveMatchSource("SD", url("/ev/sd.m3u8")))
        val a = start(player().putExtra("video_url", url("/ev/sd.m3u8")).putExtra("video_title", "Final - LIVE - SD")
            .putExtra("is_live_tv", true).putExtra("extra_links", Gson().toJson(links)))
        request("/ev/sd.m3u8")

        val rv = a.findViewById<RecyclerView>(R.id.rv_stream_options)
        // Not GONE is enough here, since the list may still be fading in.
        assertTrue(rv.visibility != View.GONE)
        assertEquals(listOf("HD", "SD"), (0..1).map { rv.row(it).findViewById<TextView>(R.id.tv_stream_name).text.toString() })
        // The play icon marks the source now playing: SD at row 1.
        assertEquals(listOf(View.GONE, View.VISIBLE), (0..1).map { rv.row(it).findViewById<View>(R.id.img_play_icon).visibility })

        // Picking HD requests its playlist, moves the icon to row 0 and updates currentSourceUrl.
        rv.row(0).performClick()
        request("/ev/hd.m3u8")
        assertEquals(listOf(View.VISIBLE, View.GONE), (0..1).map { rv.row(it).findViewById<View>(R.id.img_play_icon).visibility })
        assertEquals(url("/ev/hd.m3u8"), a.currentSourceUrl)
    }

    @Test
    fun sources_tvProLinkPickedInThePlayerKeepsTheChannelHeaders() {
        // TvProChannelListActivity.launchPlayerActivity: the entry's headers and its links
        val links = listOf(LiveMatchSource("Server 1", url("/h/1.m3u8")), LiveMatchSource("Server 2", url("/h/2.m3u8"), referer = "http://two.test/"))
        val a = start(player().putExtra("video_url", links[0].url).putExtra("video_title", "Chan").putExtra("is_live_tv", true)
            .putExtra("is_tv_pro", true).putExtra("extra_links", Gson().toJson(links))
            .putExtra("http_headers", hashMapOf("User-Agent" to "Chan/1", "Referer" to "http://chan.test/")))
        request("/h/1.m3u8")

        a.findViewById<RecyclerView>(R.id.rv_stream_options).row(1).performClick()
        val r = request("/h/2.m3u8")
        // After the switch the channel's User-Agent is kept, while the link's own referer replaces
        // the channel's Referer.
        assertEquals("Chan/1" to "http://two.test/", r.getHeader("User-Agent") to r.getHeader("Referer"))
    }

    @Test
    fun channelList_freeTvNeighboursAndThePopupPlayTheirChannels() {
        // TvChannelsActivity.playChannel
        val channels = (0..2).map { TvChannel(name = "Ch$it", url = url("/tv/ch$it.m3u8"), cookie = "c=$it") }
        PlayerPlaylistManager.setPlaylist(channels)
        val a = start(player().putExtra("video_url", channels[1].url).putExtra("video_title", "Ch1")
            .putExtra("is_live_tv", true).putExtra("current_playlist_index", 1))
        // A TvChannel's cookie field is sent as the Cookie header.
        assertEquals("c=1", request("/tv/ch1.m3u8").getHeader("Cookie"))

        // Next and previous step through PlayerPlaylistManager by index and update the title with
        // the channel's name.
        a.click(R.id.btn_next_channel)
        assertEquals("c=2", request("/tv/ch2.m3u8").getHeader("Cookie"))
        assertEquals("Ch2", a.text(R.id.video_title))
        a.click(R.id.btn_prev_channel)
        request("/tv/ch1.m3u8")

        a.click(R.id.btn_tv_pro_channels)
        assertTrue(a.shown(R.id.tv_pro_popup_container))
        val rv = a.findViewById<RecyclerView>(R.id.rv_tv_pro_channels)
        assertEquals(3, rv.adapter!!.itemCount)
        // The popup lists the whole playlist and shows the playing indicator only on index 1, the
        // current channel.
        assertEquals(listOf(View.GONE, View.VISIBLE, View.GONE), (0..2).map { rv.row(it).findViewById<View>(R.id.iv_playing_indicator).visibility })
        // Picking a row in the popup plays that channel and closes the popup.
        rv.row(0).performClick()
        request("/tv/ch0.m3u8")
        assertEquals("Ch0", a.text(R.id.video_title))
        assertFalse(a.shown(R.id.tv_pro_popup_container))
    }

    @Test
    fun guide_tvProChannelShowsFiveCardsTheCurrentWithProgress() {
        val fmt = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US)
        val now = System.currentTimeMillis()
        // The guide holds seven programmes of one hour each. Programme i starts at now − 30 min +
        // i hours, so "Show 0" runs from half an hour ago to half an hour ahead.
        epg = "<?xml version=\"1.0\"?><tv><channel id=\"news.tv\"><display-name>News</display-name></channel>" +
            (0..6).joinToString("") { i ->
                val start = now - 30 * 60_000 + i * 3_600_000L
                "<programme channel=\"news.tv\" start=\"${fmt.format(Date(start))}\" stop=\"${fmt.format(Date(start + 3_600_000))}\"><title>Show $i</title></programme>"
            } + "</tv>"
        // Here cookie holds a JSON header object instead of a cookie string.
        val channel = TvChannel(name = "News", url = url("/pro/news.m3u8"), cookie = """{"Referer":"http://pro.test/"}""",
            tvgId = "news.tv", epgUrl = url("/epg.xml"))
        PlayerPlaylistManager.setPlaylist(listOf(channel))
        // The EPG switch is turned on in shared preferences before start, since the player reads
        // it when it opens.
        app.getSharedPreferences("OmnixPrefs", 0).edit().putBoolean("show_epg_enabled", true).commit()
        // TvProChannelListActivity.launchPlayerActivity
        val a = start(player().putExtra("video_url", channel.url).putExtra("video_title", "News").putExtra("is_live_tv", true)
            .putExtra("is_tv_pro", true).putExtra("is_mdp_stream", false).putExtra("current_playlist_index", 0)
            .putExtra("http_headers", hashMapOf("Referer" to "http://pro.test/")))
        request("/epg.xml")
        // The guide has seven programmes but only five cards are drawn.
        waitFor { a.epgContainer.childCount == 5 }

        assertTrue(a.shown(R.id.epg_scroll_view))
        val cards = (0 until 5).map { a.epgContainer.getChildAt(it) as android.view.ViewGroup }
        assertEquals((0..4).map { "Show $it" }, cards.map { (it.getChildAt(1) as TextView).text.toString() })
        // The current card's progress is 50 because 30 of its 60 minutes have passed.
        assertEquals(50, (cards[0].getChildAt(2) as ProgressBar).progress)
        // Cards after the current one have only two children: they have no progress bar.
        assertTrue(cards.drop(1).all { it.childCount == 2 })
    }

    @Test
    fun settings_speedScreenModeAndVpnReplayAtTheSamePosition() {
        // The VPN list maps a label to a URL prefix. "Direct" has an empty prefix and "Relay" has
        // a prefix ending in "?u=".
        TestData.firebase("""{"vpnlist":{"Direct":"","Relay":"${url("/relay?u=")}"}}""")
        // MovieDetailActivity.openVideoPlayer
        val a = start(player().putExtra("videoUrl", url("/movie/m.m3u8")).putExtra("videoTitle", "Movie")
            .putExtra("downloadUrl", url("/dl/m.mp4")).putExtra("is_premium", false))
        request("/movie/seg0.aac")
        val exo = a.exo()
        waitFor { exo.isPlaying }

        pick(a, R.id.menu_item_speed, "Playback Speed", "1.5x")
        // Picking "1.5x" sets the playback speed, and "Zoom" sets the PlayerView resize mode.
        assertEquals(1.5f, exo.playbackParameters.speed)
        pick(a, R.id.menu_item_screen_mode, "Screen Mode", "Zoom")
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, a.findViewById<PlayerView>(R.id.player_view).resizeMode)

        // Playback seeks to 8 s first to show that the proxy switch keeps the position.
        exo.seekTo(8_000)
        pick(a, R.id.menu_item_vpn, "VPN (Proxy)", "Relay")
        assertEquals("/relay?u=" + url("/movie/m.m3u8"), request("/relay?u=" + url("/movie/m.m3u8")).path)
        waitFor { exo.isPlaying }
        // After the reload the player resumes at 8 s or later, not from the start.
        assertTrue(exo.currentPosition >= 8_000)
    }

    @Test
    fun settings_theFourSwitchesChangeWhatThePlayerDoes() {
        val channel = TvChannel(name = "News", url = url("/set/news.m3u8"), tvgId = "news.tv", epgUrl = url("/epg.xml"))
        PlayerPlaylistManager.setPlaylist(listOf(channel))
        // The AudioManager shadow exposes the focus request the player made, which holds its focus
        // listener.
        val audio = shadowOf(app.getSystemService(AudioManager::class.java))
        // Auto PiP, EPG Guide and Persistent Audio turned on, Call Recovery turned off: [changed]
        fun play(changed: Boolean) {
            val c = Robolectric.buildActivity(TvVideoPlayerActivity::class.java, player().putExtra("video_url", channel.url)
                .putExtra("video_title", "News").putExtra("is_live_tv", true).putExtra("current_playlist_index", 0)).setup()
            val a = c.get()
            val exo = a.exo()
            waitFor { exo.isPlaying }
            assertEquals(changed, a.shown(R.id.epg_scroll_view))

            // A call takes the audio focus and gives it back.
            val focus = audio.lastAudioFocusRequest.audioFocusRequest.onAudioFocusChangeListener
            // A transient loss, such as a call, pauses playback.
            focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
            waitFor { !exo.isPlaying }
            focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
            // The test waits until playback is no longer suppressed, so the isPlaying check below
            // reflects the recovery setting alone.
            waitFor { exo.playbackSuppressionReason == Player.PLAYBACK_SUPPRESSION_REASON_NONE }
            assertEquals(!changed, exo.isPlaying)

            exo.play()
            // userLeaving stands for the user pressing Home. With Auto PiP on, the player enters
            // picture-in-picture.
            c.userLeaving()
            assertEquals(changed, a.isInPictureInPictureMode)
            c.pause().stop()
            // With Persistent Audio on, stopping the activity leaves playWhenReady set, so audio
            // keeps going.
            assertEquals(changed, exo.playWhenReady)
            c.destroy()
        }
        // The first run uses the default settings.
        play(false)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Clicking a settings row toggles its switch. The four clicks flip the defaults to the
        // [changed] state used by the second run.
        for (row in listOf(R.id.ll_pip_mode, R.id.ll_epg_mode, R.id.ll_persistent_audio, R.id.ll_call_recovery)) {
            settings.findViewById<View>(row).performClick()
        }
        play(true)
    }

    @Test
    fun download_movieEnqueuesItsDownloadForAPremiumUserOnly() {
        // MovieDetailActivity.openVideoPlayer, with the status it was given
        fun movie(premium: Boolean) = start(player().putExtra("videoUrl", url("/movie/m.m3u8")).putExtra("videoTitle", "Movie")
            .putExtra("downloadUrl", url("/dl/m.mp4")).putExtra("is_premium", premium))
        // The DownloadManager shadow counts enqueued requests, so the test can check that nothing
        // was queued.
        val dm = shadowOf(app.getSystemService(DownloadManager::class.java))
        TestData.signOut()
        // The premium flag comes from the intent, not from a lookup. With false, download opens
        // PrimeBuyActivity through the application context and queues nothing.
        movie(false).click(R.id.btn_download)
        assertEquals(PrimeBuyActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        assertEquals(0, dm.requestCount)

        TestData.firebase("""{"membership_plans":{"apiurl":{"url":"${url("/api/")}"}}}""")
        // The membership base URL has a trailing slash, and the premium lookup still reaches the
        // userinfo body.
        val premium = TestData.checkPremium("u6")
        assertTrue(premium)
        movie(premium).click(R.id.btn_download)
        assertEquals(1, dm.requestCount)
        // One enqueued request and the toast show that the download went through DownloadManager.
        assertEquals("Download Started...", ShadowToast.getTextOfLatestToast())
        TestData.signOut()
    }

    // --- Rules the jobs rest on ---

    @Test
    fun drmSchemeAndKeyChooseTheCallback() {
        // The builder passes user_agent so the HTTP license request can be checked. A null scheme
        // or key leaves that extra null.
        fun drm(scheme: String?, key: String?): DefaultDrmSessionManager? {
            val i = player().putExtra("video_url", url("/d/${scheme}.m3u8")).putExtra("video_title", "d")
                .putExtra("user_agent", "Drm/1").putExtra("drm_scheme", scheme).putExtra("drm_license_key", key)
            return drmOf(start(i))
        }
        // The JSON-array form of the key, kid and key as hex, produces the same ClearKey JSON as
        // the "kid:key" pair.
        val json = drm("clearkey", """[{"kid":"$kidHex","key":"$keyHex"}]""")!!
        assertEquals(clearKeyJson, String((field(json, "callback") as LocalMediaDrmCallback).executeKeyRequest(C.CLEARKEY_UUID, ExoMediaDrm.KeyRequest(ByteArray(1), ""))))

        // When the key is a URL, each scheme uses its standard UUID and an HTTP callback. That
        // callback POSTs to the URL with the stream's User-Agent and returns the body unchanged.
        for ((scheme, uuid) in listOf("clearkey" to C.CLEARKEY_UUID, "widevine" to C.WIDEVINE_UUID, "com.microsoft.playready" to C.PLAYREADY_UUID)) {
            val m = drm(scheme, url("/license"))!!
            assertEquals(uuid, field(m, "uuid"))
            val answer = (field(m, "callback") as HttpMediaDrmCallback).executeKeyRequest(uuid, ExoMediaDrm.KeyRequest(byteArrayOf(1, 2), ""))
            assertEquals("LICENSE", String(answer))
            // request() also consumes this test's earlier playlist requests, so each pass through
            // the loop finds its own license POST.
            val post = request("/license")
            assertEquals("POST", post.method)
            assertEquals("Drm/1", post.getHeader("User-Agent"))
        }
        // Widevine needs a license URL; a scheme without a key (TvPro sends one) plays clear.
        assertNull(drm("widevine", "$kidHex:$keyHex"))
        assertNull(drm("clearkey", null))
    }

    @Test
    fun headersFromUserAgentAndRefererOrTheUrlSuffix() {
        // LiveMatchCategoryActivity.openMatch
        start(player().putExtra("video_url", url("/lm/a.m3u8")).putExtra("video_title", "m").putExtra("is_live_tv", true)
            .putExtra("user_agent", "Cat/2").putExtra("referer", "http://cat.test/"))
        // The separate user_agent and referer extras become request headers.
        val r = request("/lm/a.m3u8")
        assertEquals("Cat/2", r.getHeader("User-Agent"))
        assertEquals("http://cat.test/", r.getHeader("Referer"))

        // An M3U URL with "|Key=Value&Key=Value" headers
        start(player().putExtra("video_url", url("/lm/b.m3u8") + "|User-Agent=Pipe/3&Referer=http://pipe.test/").putExtra("video_title", "p"))
        // The request path has no "|…" suffix. The pairs after the pipe, split on "&" and "=", are
        // sent as headers.
        val p = request("/lm/b.m3u8")
        assertEquals("Pipe/3", p.getHeader("User-Agent"))
        assertEquals("http://pipe.test/", p.getHeader("Referer"))
    }

    @Test
    fun playlistEndsAndAMissingIndexLeaveTheChannelAlone() {
        val channels = (0..1).map { TvChannel(name = "Ch$it", url = url("/end/ch$it.m3u8")) }
        PlayerPlaylistManager.setPlaylist(channels)
        val first = start(player().putExtra("video_url", channels[0].url).putExtra("video_title", "Ch0").putExtra("current_playlist_index", 0))
        // The player starts at index 0, the first channel.
        request("/end/ch0.m3u8")
        // Previous at index 0 does nothing. The first Next moves to ch1, and the second Next at
        // the last index does nothing.
        first.click(R.id.btn_prev_channel)
        first.click(R.id.btn_next_channel)
        first.click(R.id.btn_next_channel)
        assertEquals("/end/ch1.m3u8", request("/end/ch1.m3u8").path)
        assertEquals("Ch1", first.text(R.id.video_title))
        // For one second no further /end/ch request arrives, which shows that neither the first
        // Previous nor the last Next reloaded anything.
        assertNull(server.takeRequest(1, TimeUnit.SECONDS)?.path?.takeIf { it.startsWith("/end/ch") })

        // TvChannelsActivity sends -1 for a channel that is not in its list.
        val lone = start(player().putExtra("video_url", url("/end/x.m3u8")).putExtra("video_title", "X").putExtra("current_playlist_index", -1))
        assertFalse(lone.shown(R.id.btn_next_channel))
        assertFalse(lone.shown(R.id.btn_tv_pro_channels))
    }

    @Test
    fun vpnPrefixStaysForTheNextSourceAndAnEmptyPrefixPlaysDirect() {
        // The same VPN list as the settings test.
        TestData.firebase("""{"vpnlist":{"Direct":"","Relay":"${url("/relay?u=")}"}}""")
        val links = listOf(LiveMatchSource("A", url("/v/a.m3u8")), LiveMatchSource("B", url("/v/b.m3u8")))
        val a = start(player().putExtra("video_url", links[0].url).putExtra("video_title", "Ev").putExtra("is_live_tv", true)
            .putExtra("extra_links", Gson().toJson(links)))
        request("/v/a.m3u8")

        pick(a, R.id.menu_item_vpn, "VPN (Proxy)", "Relay")
        // The Relay prefix applies to the playing source at once.
        request("/relay?u=" + links[0].url)
        a.findViewById<RecyclerView>(R.id.rv_stream_options).row(1).performClick()
        // The chosen prefix stays set, so switching to source B also goes through the relay.
        request("/relay?u=" + links[1].url)

        // The empty Direct prefix means B is requested directly again.
        pick(a, R.id.menu_item_vpn, "VPN (Proxy)", "Direct")
        request("/v/b.m3u8")
    }

    @Test
    fun offlineFileShowsTheNoticeAndABrokenStreamShowsTheError() {
        // The offline copy is written under filesDir: the same playlist and two segment files, so
        // relative paths resolve to files beside movie.m3u8.
        val dir = File(app.filesDir, "dl").apply { mkdirs() }
        File(dir, "seg0.aac").writeBytes(adts().readByteArray())
        File(dir, "seg1.aac").writeBytes(adts().readByteArray())
        val file = File(dir, "movie.m3u8").apply { writeText(PLAYLIST) }
        // DownloadActivity.openVideoPlayer
        val off = start(player().putExtra("videoUrl", android.net.Uri.fromFile(file).toString())
            .putExtra("videoTitle", "Saved").putExtra("is_offline", true))
        // The offline banner is shown at first and hidden after four seconds, once the full 20 s
        // stream has been read locally with no server requests.
        assertTrue(off.shown(R.id.offline_notice_banner))
        waitFor { off.exo().duration == 20_000L }
        assertEquals(0, server.requestCount)
        TestData.idle(4_000)
        assertFalse(off.shown(R.id.offline_notice_banner))

        // The HTML body under /bad/ cannot be parsed as a playlist, which makes the player report
        // an error.
        val bad = start(player().putExtra("videoUrl", url("/bad/x.m3u8")).putExtra("videoTitle", "Bad"))
        waitFor { bad.exo().playerError != null }
        TestData.idle()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Playback error"))
        // After the error the "Playback error…" toast shows, the notice banner is visible again,
        // and the buffering spinner is hidden.
        assertTrue(bad.shown(R.id.offline_notice_banner))
        assertFalse(bad.shown(R.id.buffering_indicator))
    }

    // --- Helpers ---

    private fun url(path: String) = server.url(path).toString()

    private fun player() = Intent(app, TvVideoPlayerActivity::class.java)

    /**
     * The looper idles briefly after setup, so that the player's first load has been posted before
     * the test continues.
     */
    private fun start(intent: Intent): TvVideoPlayerActivity {
        val c = Robolectric.buildActivity(TvVideoPlayerActivity::class.java, intent).setup()
        started += c
        TestData.idle(0, 300)
        return c.get()
    }

    /** The next request the player made for [path], skipping others. */
    private fun request(path: String): RecordedRequest {
        // Each request that does not match is consumed and discarded. A later call can therefore
        // never find a request made earlier than the one this call returned.
        while (true) {
            // A wait of 5 s with no request fails the test with the missing path.
            val r = server.takeRequest(5, TimeUnit.SECONDS) ?: throw AssertionError("no request for $path")
            if (r.path == path) return r
        }
    }

    /** Runs the looper 50 ms at a time while threads work, until [condition] holds (at most 15 s of looper time). */
    private fun waitFor(condition: () -> Boolean) {
        // 300 rounds of 50 ms gives the 15 s limit. The condition is checked once more so a
        // timeout fails with an assertion.
        repeat(300) { if (condition()) return; TestData.idle(50, 100) }
        assertTrue(condition())
    }

    /** Opens the settings panel, then [menu]'s submenu titled [title], and picks the row [label]. */
    private fun pick(a: TvVideoPlayerActivity, menu: Int, title: String, label: String) {
        a.click(R.id.btn_settings)
        assertTrue(a.shown(R.id.master_settings_overlay))
        a.click(menu)
        // The breadcrumb shows the submenu title, which confirms the right menu opened before a
        // row is picked.
        assertEquals(title, a.text(R.id.settings_breadcrumb_text))
        val rv = a.rvSettingsList
        val row = (0 until rv.adapter!!.itemCount).map { rv.row(it) }
            .first { it.findViewById<TextView>(R.id.tv_option_title).text.toString() == label }
        row.performClick()
        // Picking an option also closes the whole settings overlay.
        assertFalse(a.shown(R.id.master_settings_overlay))
    }

    private fun RecyclerView.row(i: Int): View {
        // EXACTLY specs fix the list at 1000×3000, so all rows are laid out.
        val spec = { n: Int -> View.MeasureSpec.makeMeasureSpec(n, View.MeasureSpec.EXACTLY) }
        measure(spec(1000), spec(3000))
        layout(0, 0, 1000, 3000)
        // getChildAt(i) counts laid-out children. It equals adapter position i only while the list
        // is scrolled to the top.
        return getChildAt(i)
    }

    /**
     * The view's player is cast to ExoPlayer so tests can read ExoPlayer-only state such as
     * isReleased and playerError.
     */
    private fun TvVideoPlayerActivity.exo() = findViewById<PlayerView>(R.id.player_view).player as ExoPlayer
    private fun TvVideoPlayerActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun TvVideoPlayerActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun TvVideoPlayerActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        // The looper idles after each click so posted UI updates and player commands run before
        // the next assertion.
        TestData.idle()
    }

    /** The DRM session manager of the media source the player was given last (null: none). */
    private fun drmOf(a: TvVideoPlayerActivity): DefaultDrmSessionManager? {
        // The search starts from the last media source holder, which is the source set most
        // recently.
        val holders = field(a.exo(), "mediaSourceHolderSnapshots") as List<*>
        var source = field(holders.last()!!, "mediaSource")
        // Wrapping sources are unwrapped through their mediaSource field until one has a
        // drmSessionManager. The safe cast turns a manager of any other type into null, which the
        // DRM test reads as no DRM.
        while (source != null) {
            runCatching { field(source, "drmSessionManager") }.getOrNull()?.let { return it as? DefaultDrmSessionManager }
            source = field(source, "mediaSource")
        }
        return null
    }

    /**
     * The search climbs the class chain, since many player fields are declared on a superclass. An
     * unknown name throws NoSuchFieldException, and drmOf catches that while unwrapping.
     */
    private fun field(o: Any, name: String): Any? {
        var c: Class<*>? = o.javaClass
        while (c != null) {
            c.declaredFields.firstOrNull { it.name == name }?.let { it.isAccessible = true; return it.get(o) }
            c = c.superclass
        }
        throw NoSuchFieldException(name)
    }

    private companion object {
        /**
         * The playlist has two 10-second segments and ends with ENDLIST, so every stream is 20 s
         * of VOD. The relative segment names resolve next to whatever playlist URL or file was
         * given.
         */
        const val PLAYLIST = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n" +
            "#EXTINF:10.0,\nseg0.aac\n#EXTINF:10.0,\nseg1.aac\n#EXT-X-ENDLIST\n"

        /** 430 ADTS frames of AAC-LC, 44.1 kHz stereo (about 10 s). */
        fun adts(): Buffer {
            val payload = byteArrayOf(0x21, 0x10, 0x05, 0x00, 0xA0.toByte(), 0x19, 0x33, 0x87.toByte(), 0xC0.toByte(), 0x00, 0x7E)
            // len counts the 7-byte header and the 11-byte payload, 18 bytes. The frame is
            // identical every time, so the buffer is 430 × 18 = 7,740 bytes.
            val len = 7 + payload.size
            val header = byteArrayOf(0xFF.toByte(), 0xF1.toByte(), 0x50, 0x80.toByte(), (len shr 3).toByte(), (((len and 7) shl 5) or 0x1F).toByte(), 0xFC.toByte())
            return Buffer().apply { repeat(430) { write(header); write(payload) } }
        }
    }
}
