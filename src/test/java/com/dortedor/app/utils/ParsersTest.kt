package com.dortedor.app.utils

import android.app.Application
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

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

        val channels = M3uParser.parse(playlist)

        assertEquals(2, channels.size)
        val news = channels[0]
        assertEquals("News One", news.name)
        assertEquals("http://img.test/n1.png", news.logo)
        assertEquals("News", news.group)
        assertEquals("news.one", news.tvgId)
        assertEquals("http://guide.test/epg.xml", news.epgUrl)
        assertEquals("http://stream.test/news1.m3u8", news.url)
        assertEquals("TestAgent/1.0", news.headers["User-Agent"])
        assertEquals("Sports", channels[1].group)
    }

    @Test
    fun xtreamJsonBuildsPlayUrlsPerType() {
        val live = M3uParser.parseXtreamJson(
            """[{"name":"Live 1","stream_id":11,"stream_icon":"http://i/1.png","category_id":"3"}]""",
            "http://x.test:8080", "u", "p", "live", mapOf("3" to "Kids"))
        val movies = M3uParser.parseXtreamJson(
            """[{"name":"Film","stream_id":7,"container_extension":"mkv"}]""", "http://x.test", "u", "p", "movie")

        assertEquals("http://x.test:8080/live/u/p/11.ts", live.single().url)
        assertEquals("Kids", live.single().group)
        assertEquals("http://x.test/movie/u/p/7.mkv", movies.single().url)
        assertEquals("Category 0", movies.single().group)
    }

    @Test
    fun xmltvGivesNowAndNextForAChannel() {
        val fmt = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val now = System.currentTimeMillis()
        fun at(offsetMin: Int) = fmt.format(Date(now + offsetMin * 60_000L))
        val xml = """<?xml version="1.0" encoding="UTF-8"?>
            <tv>
              <channel id="news.one"><display-name>News One</display-name></channel>
              <programme start="${at(-30)}" stop="${at(30)}" channel="news.one"><title>Morning News</title><desc>Headlines</desc></programme>
              <programme start="${at(30)}" stop="${at(90)}" channel="news.one"><title>Weather</title></programme>
            </tv>"""
        val server = MockWebServer()
        server.enqueue(MockResponse().setBody(xml))
        server.start()
        try {
            val url = server.url("/epg.xml").toString()
            EpgParser.clearEpgCache()
            val current = runBlocking { EpgParser.getEpgForChannel("news.one", url) }
            val next = runBlocking { EpgParser.getNextEpgForChannel("news.one", url) }

            assertEquals("Morning News", current?.title)
            assertEquals("Headlines", current?.description)
            assertEquals("Weather", next?.title)
            assertNull(runBlocking { EpgParser.getEpgForChannel("other.channel", url) })
        } finally {
            server.shutdown()
        }
    }

    @Test
    fun clearKeyPairsBecomeW3cJson() {
        val json = ClearKeyUtils.parseAndBuildClearKeyJson(
            "00112233445566778899aabbccddeeff:ffeeddccbbaa99887766554433221100")!!

        val key = JSONObject(json).getJSONArray("keys").getJSONObject(0)
        assertEquals("oct", key.getString("kty"))
        assertEquals("ABEiM0RVZneImaq7zN3u_w", key.getString("kid"))
        assertEquals("_-7dzLuqmYh3ZlVEMyIRAA", key.getString("k"))
        assertNull(ClearKeyUtils.parseAndBuildClearKeyJson("0:0"))
    }
}
