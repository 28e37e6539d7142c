/*
 * Checks the playlist, guide and key parsers by feeding each one literal input and asserting on
 * the fields it produces. M3uParser reads M3U text, several JSON playlist shapes and Xtream
 * listings into channels. EpgParser downloads XMLTV guides from a local MockWebServer and answers
 * now, next and upcoming lookups. ClearKeyUtils turns key text into Clear Key JSON. EpgParser
 * keeps its guides in a shared cache, so each guide test clears it before fetching, and each
 * server is shut down in a finally block.
 */
package com.dortedor.app.utils

import android.app.Application
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.zip.GZIPOutputStream

/**
 * Robolectric supplies working Android classes such as org.json on the JVM, and the config gives
 * the test a plain platform Application.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ParsersTest {

    @Test
    fun m3uTakesAttributesAndHeaders() {
        val playlist = """
            #EXTM3U x-tvg-url="http://guide.test/epg.xml"
            #EXTINF:-1 tvg-id="news.one" tvg-logo="http://img.test/n1.png" group-title="News",News One
            #EXTVLCOPT:http-user-agent=TestAgent/1.0
            #EXTVLCOPT:http-referrer=http://ref.test/
            http://stream.test/news1.m3u8
            #EXTINF:-1 group-title="Sports",Sport Two
            http://stream.test/sport2.m3u8
        """.trimIndent()

        // The x-tvg-url on the #EXTM3U line applies to every channel, and each #EXTVLCOPT line
        // applies to the channel whose URL follows it.
        val channels = M3uParser.parse(playlist)

        assertEquals(2, channels.size)
        val news = channels[0]
        assertEquals("News One", news.name)
        assertEquals("http://img.test/n1.png", news.logo)
        assertEquals("News", news.group)
        assertEquals("news.one", news.tvgId)
        // epgUrl comes from the playlist header, because the #EXTINF line carries no guide address
        // of its own.
        assertEquals("http://guide.test/epg.xml", news.epgUrl)
        assertEquals("http://stream.test/news1.m3u8", news.url)
        // The VLC option name http-user-agent is stored under the HTTP header name User-Agent.
        assertEquals("TestAgent/1.0", news.headers["User-Agent"])
        // The second channel has no #EXTVLCOPT lines of its own, but its group-title is still
        // read.
        assertEquals("Sports", channels[1].group)
    }

    @Test
    fun drmAndHeaderLinesBelongToTheChannelThatFollowsThem() {
        val playlist = """
            #EXTM3U
            #EXTINF:-1 group-title="SPORTS",Sport Key
            #KODIPROP:inputstream.adaptive.license_type=clearkey
            #KODIPROP:inputstream.adaptive.license_key=00112233445566778899aabbccddeeff:ffeeddccbbaa99887766554433221100
            #EXTHTTP:{"cookie":"sid=1","user-agent":"HttpAgent"}
            http://stream.test/sport.mpd
            #EXTINF:-1,Piped
            http://stream.test/piped.m3u8|User-Agent=PipeAgent&Referer=http%3A%2F%2Fref.test%2F
            #EXTINF:-1,Piped Drm
            http://stream.test/pd.mpd|drmScheme=clearkey&drmLicense=aa:bb
            #EXTINF:-1,Widevine
            #KODIPROP:inputstream.adaptive.license_type=com.widevine.alpha
            #KODIPROP:inputstream.adaptive.license_key=https://lic.test/wv
            http://stream.test/wv.mpd
            #EXTINF:-1,Plain
            http://stream.test/plain.m3u8
        """.trimIndent()

        // Destructuring a List needs at least five channels; a shorter result fails with an index
        // error before any assertion runs.
        val (sport, piped, pipedDrm, widevine, plain) = M3uParser.parse(playlist)

        // The all-caps group-title "SPORTS" is expected to come back as "Sports".
        assertEquals("Sports", sport.group)
        assertEquals("clearkey", sport.drmScheme)
        assertEquals("00112233445566778899aabbccddeeff:ffeeddccbbaa99887766554433221100", sport.drmLicenseKey)
        // The lower-case keys in the #EXTHTTP JSON are stored under canonical header names.
        assertEquals("sid=1", sport.headers["Cookie"])
        assertEquals("HttpAgent", sport.headers["User-Agent"])
        // Everything after '|' is removed from the URL and read as header and DRM parameters.
        assertEquals("http://stream.test/piped.m3u8", piped.url)
        assertEquals("PipeAgent", piped.headers["User-Agent"])
        assertEquals("http://ref.test/", piped.headers["Referer"])
        assertEquals("http://stream.test/pd.mpd", pipedDrm.url)
        assertEquals("clearkey" to "aa:bb", pipedDrm.drmScheme to pipedDrm.drmLicenseKey)
        // The license_type com.widevine.alpha is shortened to "widevine", and a license_key that
        // is an address is stored as given.
        assertEquals("widevine" to "https://lic.test/wv", widevine.drmScheme to widevine.drmLicenseKey)
        // Nothing of the lines above leaks into a channel that has none of its own.
        assertNull(plain.drmScheme)
        assertNull(plain.drmLicenseKey)
        assertNull(plain.headers["Cookie"])
        // A channel with no headers of its own still gets a default User-Agent that begins with
        // Mozilla/5.0.
        assertTrue(plain.headers["User-Agent"]!!.startsWith("Mozilla/5.0"))

        // A Widevine key line whose URI is an address names the licence server, not a kid:key pair.
        val keyed = M3uParser.parse("#EXTM3U\n#EXTINF:-1,Keyed\n" +
            "#EXT-X-KEY:METHOD=SAMPLE-AES,KEYFORMAT=\"com.widevine\",URI=\"https://lic.test/wv2\"\nhttp://stream.test/k.mpd").single()
        assertEquals("widevine" to "https://lic.test/wv2", keyed.drmScheme to keyed.drmLicenseKey)
    }

    @Test
    fun aPlaylistOfBareUrlsGivesItsStreams() {
        val channels = M3uParser.parse("http://stream.test/live/first_channel.m3u8\nhttp://stream.test/live/second.m3u8\n")

        assertEquals(listOf("http://stream.test/live/first_channel.m3u8", "http://stream.test/live/second.m3u8"),
            channels.map { it.url })
        // With no #EXTINF line, the name comes from the file name: first_channel.m3u8 drops its
        // extension and turns '_' into a space.
        assertEquals("first channel", channels[0].name)

        // A name query value with a lone '%' is kept as written, and the rest of the playlist still loads.
        val named = M3uParser.parse("http://stream.test/sale.m3u8?name=50%off\n#EXTINF:-1,News\nhttp://stream.test/news.m3u8\n")
        // "%of" is not a valid percent escape, so the name is kept as raw text instead of failing
        // the whole parse.
        assertEquals(listOf("50%off", "News"), named.map { it.name })
    }

    @Test
    fun jsonPlaylistShapesGiveChannels() {
        // In this flat array shape, "link" is the stream URL and "referer" becomes the Referer
        // header.
        val list = M3uParser.parse(
            """[{"name":"A","link":"http://s.test/a.m3u8","logo":"http://i.test/a.png","group":"Kids","referer":"http://r.test/"}]""")
        // An object keyed by category makes the trimmed key the group; entries without a stream
        // and the non-array "meta" give no channel.
        val byCategory = M3uParser.parse(
            """{" Linear Channels ":[{"name":"B","url":"http://s.test/b.m3u8"},{"title":"no name"}],"meta":"x"}""")
        // A channel's first link becomes its URL and key, scheme 1 maps to widevine, and the
        // channel marked visible false is left out.
        val sources = M3uParser.parse("""[
            {"channel":{"name":"C","links":[{"name":"HD","link":"http://s.test/c.mpd","api":"k1:k2","scheme":1},
                                            {"name":"SD","link":"http://s.test/c.m3u8"}]}},
            {"channel":{"name":"Hidden","visible":false,"links":[{"name":"x","link":"http://s.test/h.m3u8"}]}}]""")
        // The clearkey object's keyId and key are joined as "k3:k4", and the entry with no stream
        // is dropped.
        val keyed = M3uParser.parse(
            """{"channels":[{"name":"Z","mpd":"http://s.test/z.mpd","clearkey":{"keyId":"k3","key":"k4"}},{"name":"no stream"}]}""")

        assertEquals(listOf("A", "http://s.test/a.m3u8", "http://i.test/a.png", "Kids"), list.single().run { listOf(name, url, logo, group) })
        assertEquals("http://r.test/", list.single().headers["Referer"])
        // single() fails unless the entries without a stream were really dropped.
        assertEquals("B" to "Linear Channels", byCategory.single().name to byCategory.single().group)
        val c = sources.single()
        assertEquals(listOf("http://s.test/c.mpd", "widevine", "k1:k2"), listOf(c.url, c.drmScheme, c.drmLicenseKey))
        assertEquals(listOf("HD", "SD"), c.extraLinks!!.map { it.title })
        assertEquals(listOf("Z", "http://s.test/z.mpd", "clearkey", "k3:k4"), keyed.single().run { listOf(name, url, drmScheme, drmLicenseKey) })
    }

    @Test
    fun xtreamJsonBuildsPlayUrlsPerType() {
        val live = M3uParser.parseXtreamJson(
            """[{"name":"Live 1","stream_id":11,"stream_icon":"http://i/1.png","category_id":"3"}]""",
            "http://x.test:8080", "u", "p", "live", mapOf("3" to "Kids"))
        val movies = M3uParser.parseXtreamJson(
            """[{"name":"Film","stream_id":7,"container_extension":"mkv"}]""", "http://x.test", "u", "p", "movie")

        // A live URL is built as server/live/user/pass/stream_id.ts, and the server's port is
        // kept.
        assertEquals("http://x.test:8080/live/u/p/11.ts", live.single().url)
        // category_id "3" is looked up in the given map, which gives the group "Kids".
        assertEquals("Kids", live.single().group)
        assertEquals("http://x.test/movie/u/p/7.mkv", movies.single().url)
        // The movie has no category_id and no map is given, so its group falls back to "Category
        // 0".
        assertEquals("Category 0", movies.single().group)
    }

    @Test
    fun xmltvGivesNowAndNextForAChannel() {
        // XMLTV times use yyyyMMddHHmmss followed by an offset; here they are written in UTC.
        val fmt = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val now = System.currentTimeMillis()
        fun at(offsetMin: Int) = fmt.format(Date(now + offsetMin * 60_000L))
        // Times are set relative to now: Morning News runs from 30 minutes ago to 30 minutes
        // ahead, so it is current and Weather is next.
        val xml = """<?xml version="1.0" encoding="UTF-8"?>
            <tv>
              <channel id="news.one"><display-name>News One</display-name></channel>
              <programme start="${at(-30)}" stop="${at(30)}" channel="news.one"><title>Morning News</title><desc>Headlines</desc></programme>
              <programme start="${at(30)}" stop="${at(90)}" channel="news.one"><title>Weather</title></programme>
            </tv>"""
        // Only one response is queued, so all three lookups are expected to share the first
        // download through the cache.
        val server = MockWebServer()
        server.enqueue(MockResponse().setBody(xml))
        server.start()
        try {
            val url = server.url("/epg.xml").toString()
            // Clearing the cache stops a guide left over from an earlier test from answering these
            // lookups.
            EpgParser.clearEpgCache()
            val current = runBlocking { EpgParser.getEpgForChannel("news.one", url) }
            val next = runBlocking { EpgParser.getNextEpgForChannel("news.one", url) }

            assertEquals("Morning News", current?.title)
            assertEquals("Headlines", current?.description)
            assertEquals("Weather", next?.title)
            // A channel id that is not in the guide gives null rather than another channel's
            // programme.
            assertNull(runBlocking { EpgParser.getEpgForChannel("other.channel", url) })
        } finally {
            server.shutdown()
        }
    }

    @Test
    fun aGuideReplacedWhileTheOldOneLoadsShowsOnlyTheNewOne() {
        // Each programme runs from 2000 to 2099, so it counts as current whenever the test runs.
        fun guide(show: String, channel: String) = """<?xml version="1.0" encoding="UTF-8"?><tv>
            <programme start="20000101000000 +0000" stop="20991231000000 +0000" channel="$channel"><title>$show</title></programme></tv>"""
        val release = java.util.concurrent.CountDownLatch(1)
        val server = MockWebServer()
        // The server thread that answers /old.xml waits on the latch, which keeps the old download
        // in progress until release.countDown().
        server.dispatcher = object : okhttp3.mockwebserver.Dispatcher() {
            override fun dispatch(request: okhttp3.mockwebserver.RecordedRequest): MockResponse =
                if (request.path == "/old.xml") MockResponse().setBody(guide("Old Show", "old.only")).also { release.await() }
                else MockResponse().setBody(guide("New Show", "news.one"))
        }
        server.start()
        try {
            EpgParser.clearEpgCache()
            EpgParser.preloadEpg(server.url("/old.xml").toString())
            // The new guide is only named once the old request has reached the server, so the two
            // loads truly overlap.
            assertTrue(com.dortedor.app.TestData.waitFor { server.requestCount == 1 })
            val url = server.url("/new.xml").toString()
            EpgParser.preloadEpg(url) // the playlist now names another guide while the old one still downloads
            release.countDown()
            // This lookup blocks until the old download has finished, so the assertions below see
            // the state it leaves behind.
            runBlocking { EpgParser.getEpgForChannel("news.one", url) } // waits out the old download

            assertEquals("New Show", runBlocking { EpgParser.getEpgForChannel("news.one", url) }?.title)
            // The old guide's channel is missing, so the late old download neither replaced nor
            // merged into the new guide.
            assertNull(runBlocking { EpgParser.getEpgForChannel("old.only", url) })
        } finally {
            // Counting down again does nothing if the latch is already open, and it frees the
            // server thread if an assertion failed early.
            release.countDown()
            EpgParser.clearEpgCache()
            server.shutdown()
        }
    }

    @Test
    fun clearKeyPairsBecomeW3cJson() {
        val json = ClearKeyUtils.parseAndBuildClearKeyJson(
            "00112233445566778899aabbccddeeff:ffeeddccbbaa99887766554433221100")!!

        // The result holds a "keys" array of JSON Web Key objects whose kty is "oct".
        val key = JSONObject(json).getJSONArray("keys").getJSONObject(0)
        assertEquals("oct", key.getString("kty"))
        assertEquals("ABEiM0RVZneImaq7zN3u_w", key.getString("kid"))
        assertEquals("_-7dzLuqmYh3ZlVEMyIRAA", key.getString("k"))
        // A pair that produces no usable key makes the whole call return null.
        assertNull(ClearKeyUtils.parseAndBuildClearKeyJson("0:0"))
    }

    @Test
    fun xmltvTimesKeepTheirZoneAndAGzippedGuideIsRead() {
        val now = System.currentTimeMillis()
        // at() formats now plus an offset in any zone and pattern, so each channel can write its
        // times differently.
        fun at(zone: String, offsetMin: Int, pattern: String = "yyyyMMddHHmmss Z") =
            SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone(zone) }.format(Date(now + offsetMin * 60_000L))
        // One channel written in India's zone, one in UTC, one with bare local times and a broken offset.
        val xml = """<?xml version="1.0" encoding="UTF-8"?>
            <tv>
              <programme start="${at("Asia/Kolkata", -20)}" stop="${at("Asia/Kolkata", 20)}" channel="in"><title>Film</title><sub-title>Evening Film</sub-title></programme>
              <programme start="${at("UTC", -200)}" stop="${at("UTC", -100)}" channel="utc"><title>Earlier</title></programme>
              <programme start="${at("UTC", -100)}" stop="${at("UTC", 100)}" channel="utc"><title>Long Show</title></programme>
              <programme start="${at("UTC", 100)}" stop="${at("UTC", 200)}" channel="utc"><title>Later</title></programme>
              <programme start="${at(TimeZone.getDefault().id, -10, "yyyyMMddHHmmss")}" stop="${at(TimeZone.getDefault().id, 10, "yyyyMMddHHmmss")}xx" channel="local"><title>Local</title></programme>
            </tv>"""
        val gz = Buffer()
        // use() closes the gzip stream, which writes the gzip trailer before the buffer is served.
        GZIPOutputStream(gz.outputStream()).use { it.write(xml.toByteArray()) }
        val server = MockWebServer()
        // The gzip bytes are sent without a Content-Encoding header, so EpgParser has to unpack
        // the guide itself.
        server.enqueue(MockResponse().setBody(gz))
        server.start()
        try {
            val url = server.url("/guide.xml.gz").toString()
            EpgParser.clearEpgCache()

            // Read with its +0530 offset, the Kolkata programme is current, and its sub-title is
            // reported instead of its title.
            assertEquals("Evening Film", runBlocking { EpgParser.getEpgForChannel("in", url) }?.title)
            assertEquals("Long Show", runBlocking { EpgParser.getEpgForChannel("utc", url) }?.title)
            assertEquals("Later", runBlocking { EpgParser.getNextEpgForChannel("utc", url) }?.title)
            // The local times are read in the device zone, and the programme still counts as
            // current despite the broken stop value.
            assertEquals("Local", runBlocking { EpgParser.getEpgForChannel("local", url) }?.title)
            // Looking up "UTC" still finds channel "utc"; the current show comes first and the
            // ended Earlier is left out.
            assertEquals(listOf("Long Show", "Later"),
                runBlocking { EpgParser.getUpcomingProgramsForChannel("UTC", url) }.map { it.title })
        } finally {
            EpgParser.clearEpgCache()
            server.shutdown()
        }
    }

    @Test
    fun clearKeyAcceptsJsonBase64AndSeveralKeys() {
        // keys() builds the JSON for a raw input and returns its kid and k values as pairs, in
        // order.
        fun keys(raw: String) = JSONObject(ClearKeyUtils.parseAndBuildClearKeyJson(raw)!!).getJSONArray("keys")
            .let { a -> (0 until a.length()).map { a.getJSONObject(it).let { k -> k.getString("kid") to k.getString("k") } } }
        val pair = "ABEiM0RVZneImaq7zN3u_w" to "_-7dzLuqmYh3ZlVEMyIRAA"

        // Input that is already W3C-style JSON comes back with the same pair.
        assertEquals(listOf(pair), keys("""{"keys":[{"kid":"ABEiM0RVZneImaq7zN3u_w","k":"_-7dzLuqmYh3ZlVEMyIRAA"}]}"""))
        // An array of hex keyId and key fields is converted just like a "kid:key" line.
        assertEquals(listOf(pair), keys("""[{"keyId":"00112233445566778899aabbccddeeff","key":"ffeeddccbbaa99887766554433221100"}]"""))
        // Standard base64 with '/', '+' and '=' padding is rewritten in the url-safe form without
        // padding.
        assertEquals(listOf(pair), keys("ABEiM0RVZneImaq7zN3u/w==:/+7dzLuqmYh3ZlVEMyIRAA=="))
        // Pairs are separated by '|'; the "0:0" pair is dropped while the other two are kept.
        assertEquals(2, keys("00112233445566778899aabbccddeeff:ffeeddccbbaa99887766554433221100|0:0|" +
            "ffeeddccbbaa99887766554433221100:00112233445566778899aabbccddeeff").size)
        // A licence address is trimmed and returned as it is, not wrapped in key JSON.
        assertEquals("https://lic.test/ck", ClearKeyUtils.parseAndBuildClearKeyJson(" https://lic.test/ck "))
    }
}
