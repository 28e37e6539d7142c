package com.dortedor.app

import org.json.JSONArray
import org.json.JSONObject

/**
 * Maps a `/api/movie-detail` response into the watch and web URL maps of the detail screen. Keys
 * are row labels: "1080p" style qualities as given, "{server}_{quality}" for servers and links,
 * with "Unknown" for a link that names no quality (such keys are listed last).
 */
object ApiUrlMapper {

    class MappedUrls(val watchUrls: Map<String, String>, val webUrls: Map<String, String>)

    // Link arrays that may hold the streams, and the ones whose links are downloads (web links).
    private val LINK_ARRAYS = listOf("links", "streams", "sources", "watch", "downloads", "download")
    private val WEB_ARRAYS = setOf("downloads", "download")
    private val URL_REGEX = Regex("https?://[^\"'\\s\\\\]+?\\.(?:m3u8|mpd|mp4|mkv)(?:\\?[^\"'\\s\\\\]*)?", RegexOption.IGNORE_CASE)

    /**
     * obj is the parsed raw response. The movie may sit at the top or under "data"/"movie"; it may
     * carry the movie maps (watchNowUrls, webUrls), watchNow servers ({server: {quality: url}})
     * and link arrays ([{name|server|label, quality|resolution, url|link|path, type}]). When none
     * of them gives a link, every media URL found in the raw text becomes a watch link.
     */
    fun parseTelecastFormat(raw: String, obj: JSONObject): MappedUrls {
        val movie = obj.optJSONObject("data") ?: obj.optJSONObject("movie") ?: obj
        val watch = LinkedHashMap<String, String>()
        val web = LinkedHashMap<String, String>()

        putAll(movie.optJSONObject("watchNowUrls") ?: movie.optJSONObject("watchUrls"), watch)
        putAll(movie.optJSONObject("webUrls") ?: movie.optJSONObject("downloadUrls"), web)

        val servers = movie.optJSONObject("watchNow")?.optJSONObject("servers")
        servers?.keys()?.forEach { server ->
            val qualities = servers.optJSONObject(server)
            qualities?.keys()?.forEach { quality ->
                val url = qualities.optString(quality, "")
                if (url.isNotEmpty()) watch.putIfAbsent("${server}_${quality.ifBlank { "Unknown" }}", url)
            }
        }

        LINK_ARRAYS.forEach { name ->
            val arr: JSONArray = movie.optJSONArray(name) ?: return@forEach
            for (i in 0 until arr.length()) {
                val link = arr.optJSONObject(i) ?: continue
                val url = link.optString("url", "").ifEmpty { link.optString("link", "") }.ifEmpty { link.optString("path", "") }
                if (!url.startsWith("http")) continue
                val server = link.optString("name", "").ifEmpty { link.optString("server", "") }
                    .ifEmpty { link.optString("label", "") }.ifEmpty { "Stream" }
                val quality = link.optString("quality", "").ifEmpty { link.optString("resolution", "") }.ifEmpty { "Unknown" }
                val type = link.optString("type", "")
                val isWeb = name in WEB_ARRAYS || type.equals("download", true) || type.equals("web", true)
                val into = if (isWeb) web else watch
                // A label already taken gets the link's position, so no link is dropped.
                val key = "${server}_$quality"
                into[if (key in into) "$server ${i + 1}_$quality" else key] = url
            }
        }

        if (watch.isEmpty() && web.isEmpty()) {
            URL_REGEX.findAll(raw.replace("\\/", "/")).map { it.value }.distinct()
                .forEachIndexed { i, url -> watch["Stream ${i + 1}_Unknown"] = url }
        }
        return MappedUrls(watch, web)
    }

    private fun putAll(from: JSONObject?, into: MutableMap<String, String>) {
        from?.keys()?.forEach { key ->
            val url = from.optString(key, "")
            if (url.isNotEmpty()) into[key] = url
        }
    }
}
