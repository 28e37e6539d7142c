/*
 * Turns downloaded playlist text into lists of M3uChannel. parse reads the whole input, decides
 * whether it holds JSON, M3U lines or an HTML page with data inside it, and hands the text to
 * parseJsonString or parseM3uString. JSON arrays are classified by the keys of their first element
 * and JSON objects by their top-level keys; each shape has its own builder that maps fields to
 * name, logo, url, group, headers and DRM data. parseM3uReader walks playlist lines with a set of
 * pending per-entry variables: directive lines fill them, and each accepted stream line consumes
 * and clears them. Errors are logged rather than thrown, so callers get an empty or partial list.
 */
package com.dortedor.app.utils

import android.util.Log
import com.dortedor.app.model.LiveMatchSource
import com.dortedor.app.model.M3uChannel
import java.io.BufferedReader
import java.io.InputStream
import java.io.StringReader
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no fields, so every call keeps its parsing state in local variables and separate calls
 * never share state.
 */
object M3uParser {

    /**
     * Main Entry Point: reads the whole stream and decides between JSON, M3U and HTML-wrapped content
     */
    fun parse(inputStream: InputStream): List<M3uChannel> {
        // Read full content as text
        val fullContent = try {
            // use closes the stream whether reading succeeds or fails; readText decodes as UTF-8
            // and loads the entire body into memory before any parsing starts.
            inputStream.bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            // Any read failure, such as an IOException from a network stream, ends the call with
            // an empty list instead of propagating.
            return emptyList()
        }

        // Trimming first lets the prefix checks below ignore leading blank lines or whitespace;
        // content that is only whitespace returns an empty list.
        val trimmedContent = fullContent.trim()
        if (trimmedContent.isEmpty()) return emptyList()

        // 1. Explicit JSON checks
        if (trimmedContent.startsWith("[") || trimmedContent.startsWith("{")) {
            // A leading bracket or brace commits to JSON: if that text cannot be parsed the result
            // is empty and the M3U path is not tried.
            return parseJsonString(trimmedContent)
        }

        // 2. M3u check (fast path)
        if (trimmedContent.contains("#EXTM3U") || trimmedContent.contains("#EXTINF") || trimmedContent.contains("#EXTVLCOPT") || trimmedContent.contains("#KODIPROP")) {
             // Any of these tags anywhere in the text sends it to the line parser, before the HTML
             // check runs. The tags are matched case-sensitively; lowercase tags reach the
             // fallback at the end, which still ends in the line parser.
             return parseM3uString(trimmedContent)
        }

        // 3. HTML/Garbage Cleaning Strategy
        if (trimmedContent.contains("<!DOCTYPE html>", ignoreCase = true) ||
            trimmedContent.contains("<html", ignoreCase = true) ||
            (trimmedContent.contains("<script", ignoreCase = true) && trimmedContent.contains("location.href", ignoreCase = true))) {
            
            // Reached for pages with a doctype, an html tag, or a script that also mentions
            // location.href.
            Log.w("M3uParser", "HTML Content detected. Attempting to extract hidden M3U or JSON.")
            
            // Whichever of '[' or '{' comes first picks the JSON candidate; e.g. for
            // "<p>{a}</p>[1]" the brace at index 3 wins over the bracket at index 10.
            val jsonStartArr = trimmedContent.indexOf('[')
            val jsonStartObj = trimmedContent.indexOf('{')
            
            var potentialJson = ""
            if (jsonStartArr != -1 && (jsonStartObj == -1 || jsonStartArr < jsonStartObj)) {
                potentialJson = trimmedContent.substring(jsonStartArr)
            } else if (jsonStartObj != -1) {
                 // Take everything from the first '{'; trailing content may not be valid JSON
                 potentialJson = trimmedContent.substring(jsonStartObj)
            }
             
            if (potentialJson.isNotEmpty()) {
               try {
                   // The candidate runs to the end of the page, so it still carries any trailing
                   // markup. parseJsonString logs unreadable text and returns an empty list, and
                   // only a non-empty result is accepted here.
                   val r = parseJsonString(potentialJson)
                   if (r.isNotEmpty()) return r
               } catch(ignored: Exception) {}
            }
            
            if (trimmedContent.contains("#EXTM3U")) {
                 return parseM3uString(trimmedContent)
            }
            
            Log.e("M3uParser", "HTML Content contained no parsable M3U or JSON. Aborting.")
            return emptyList()
        }

        // 4. Fallback: try JSON first, then M3U (parseJsonString never throws; it gives an empty list)
        return parseJsonString(trimmedContent).ifEmpty { parseM3uString(trimmedContent) }
    }

    /**
     * Dispatches on the first non-blank character: '[' goes to the array classifier and '{' to the
     * object classifier. Any other start, or a JSONException from malformed text, gives an empty
     * list.
     */
    private fun parseJsonString(content: String): List<M3uChannel> {
        val channels = mutableListOf<M3uChannel>()
        try {
            val trimmedContent = content.trim()
            if (trimmedContent.startsWith("[")) {
                val jsonArray = JSONArray(trimmedContent)
                return parseJsonArrayInternal(jsonArray)
            } else if (trimmedContent.startsWith("{")) {
                val jsonObject = JSONObject(trimmedContent)
                return parseJsonObjectInternal(jsonObject)
            }
        } catch (e: Exception) {
            Log.e("M3uParser", "Error parsing JSON from string", e)
        }
        // Reached only when neither prefix matched or parsing threw, so the list returned here is
        // always empty.
        return channels
    }

    /**
     * Turns the string into a UTF-8 byte stream so that text input goes through exactly the same
     * detection as downloaded streams.
     */
    fun parse(m3uContent: String): List<M3uChannel> {
        return parse(m3uContent.byteInputStream())
    }

    /**
     * Only element 0 is inspected to pick a schema, so a mixed array is parsed entirely with the
     * first element's shape and elements lacking that shape are skipped by the chosen parser.
     */
    private fun parseJsonArrayInternal(jsonArray: JSONArray): List<M3uChannel> {
        val channels = mutableListOf<M3uChannel>()
        try {
            // Strategy: Check the first item to determine the "Schema"
            if (jsonArray.length() > 0) {
                // optJSONObject returns null when element 0 is not an object, so every check below
                // fails and the generic loop runs.
                val firstObj = jsonArray.optJSONObject(0)
                
                // Case 1: ADMIN API (Sports/Gaming)
                // Structure: [{ "channel": { ... } }]
                if (firstObj?.has("channel") == true) {
                    // The checks run in this order, so an element holding both a channel key and
                    // an mpd key is handled by this first branch.
                    return parseAdminApiJson(jsonArray)
                }
                // Case 2: Nested Category API
                // Structure: [{ "cat": { "api": [{"channel": ...}] } }]
                else if (firstObj?.has("cat") == true) {
                    return parseNestedCatJson(jsonArray)
                }
                // Case 3: JioTV Playlist
                // Structure: [{ "id": "...", "name": "...", "link2": "...", "genre": "...", "img": "..." }]
                else if (firstObj?.has("link2") == true) {
                    return parseJioTvJson(jsonArray)
                }
                // Case 4: JioTV Web Playlist
                // Structure: [{ "name": "...", "mpd": "...", "drm": {...}, "userAgent": "...", "referer": "...", "token": ... }]
                else if (firstObj?.has("channel_id") == true || firstObj?.has("mpd") == true) {
                    // A channel_id key alone also selects this parser, but it reads only mpd, so
                    // items without an mpd field are dropped.
                    return parseJioTvWebJson(jsonArray)
                }
            }

            // Default / Generic JSON List
            // Handles: Direct list of channels [{name, link...}]
            for (i in 0 until jsonArray.length()) {
                // Entries that are strings, numbers or nested arrays are skipped.
                val obj = jsonArray.optJSONObject(i) ?: continue
                // parseGenericJsonChannel returns null when the object has no non-empty link, url
                // or stream, so such objects are left out.
                parseGenericJsonChannel(obj)?.let { channels.add(it) }
            }
            
        } catch (e: Exception) {
            // An exception here returns the channels gathered before it.
            Log.e("M3uParser", "Error parsing JSON Array", e)
        }
        return channels
    }

    // Parser for the Admin/Sports API format
    private fun parseAdminApiJson(jsonArray: JSONArray): List<M3uChannel> {
        // Each element is expected as an object with a channel object inside it; elements without
        // one are skipped.
        val channels = mutableListOf<M3uChannel>()
        
        for (i in 0 until jsonArray.length()) {
            val item = jsonArray.optJSONObject(i) ?: continue
            val channelObj = item.optJSONObject("channel") ?: continue
            
            // visible defaults to true, so only an explicit false hides a channel.
            if (!channelObj.optBoolean("visible", true)) continue

            val name = channelObj.optString("name")
            val logo = channelObj.optString("logo")
            val linksArr = channelObj.optJSONArray("links")
            
            // Parse ALL links into LiveMatchSource list (for switch source)
            val extraLinks = mutableListOf<LiveMatchSource>()
            var primaryUrl = ""
            var primaryDrmScheme: String? = null
            var primaryDrmKey: String? = null
            
            if (linksArr != null) {
                for (j in 0 until linksArr.length()) {
                    val linkObj = linksArr.optJSONObject(j) ?: continue
                    val linkName = linkObj.optString("name")
                    val linkUrl = linkObj.optString("link")
                    
                    // The api field may be a string, an object or an array
                    val apiStr = when (val apiVal = linkObj.opt("api")) {
                        is JSONObject -> apiVal.toString()
                        is JSONArray -> apiVal.toString()
                        is String -> apiVal
                        else -> linkObj.optString("api")
                    }

                    // has() is checked first because optInt returns 0 for a missing key, which
                    // would otherwise be read as clearkey.
                    val scheme = if (linkObj.has("scheme")) linkObj.optInt("scheme") else null
                    val tokenApi = linkObj.optString("tokenApi")
                    
                    // Scheme 0 maps to clearkey and 1 to widevine; any other number, or no scheme
                    // at all, leaves the link without a DRM scheme.
                    val drmScheme = when(scheme) {
                        0 -> "clearkey"
                        1 -> "widevine"
                        else -> null
                    }

                    // Every link, the first one included, is kept as a selectable source; tokenApi
                    // is an empty string when the key is absent.
                    extraLinks.add(LiveMatchSource(linkName, linkUrl, apiStr, drmScheme, token = tokenApi))
                }
            }

            // The first link is the primary stream
            if (extraLinks.isNotEmpty()) {
                // The first link supplies the channel's url and DRM fields through
                // LiveMatchSource's own effectiveDrmScheme and effectiveDrmKey; the links are not
                // ranked.
                val best = extraLinks[0]
                primaryUrl = best.url
                primaryDrmScheme = best.effectiveDrmScheme()
                primaryDrmKey = best.effectiveDrmKey()
            }
            
            // A channel whose links array is missing or holds no objects is still added, with an
            // empty url and empty extraLinks. The group is always Sports.
            channels.add(M3uChannel(
                name = name,
                logo = logo,
                group = "Sports",
                url = primaryUrl,
                drmScheme = primaryDrmScheme,
                drmLicenseKey = primaryDrmKey,
                extraLinks = extraLinks
            ))
        }
        return channels
    }

    // Parser for format: [{"cat": {"api": [{"channel": {...}}]} }]
    private fun parseNestedCatJson(jsonArray: JSONArray): List<M3uChannel> {
        // Same per-channel mapping as parseAdminApiJson, one level deeper: each element wraps a
        // cat object whose api array holds channel wrappers, and the channels of all visible
        // categories are flattened into one list.
        val channels = mutableListOf<M3uChannel>()
        
        for (i in 0 until jsonArray.length()) {
            val item = jsonArray.optJSONObject(i) ?: continue
            val catObj = item.optJSONObject("cat") ?: continue
            
            // A hidden category skips all of its channels, even those marked visible themselves.
            if (!catObj.optBoolean("visible", true)) continue
            
            // A category without an api array contributes nothing.
            val apiArr = catObj.optJSONArray("api") ?: continue
            
            for (j in 0 until apiArr.length()) {
                val channelWrapper = apiArr.optJSONObject(j) ?: continue
                val channelObj = channelWrapper.optJSONObject("channel") ?: continue
                
                if (!channelObj.optBoolean("visible", true)) continue
                
                val name = channelObj.optString("name")
                val logo = channelObj.optString("logo")
                val linksArr = channelObj.optJSONArray("links")
                
                // Parse ALL links into LiveMatchSource list
                val extraLinks = mutableListOf<LiveMatchSource>()
                var primaryUrl = ""
                var primaryDrmScheme: String? = null
                var primaryDrmKey: String? = null
                
                if (linksArr != null) {
                    for (k in 0 until linksArr.length()) {
                        val linkObj = linksArr.optJSONObject(k) ?: continue
                        val linkName = linkObj.optString("name")
                        val linkUrl = linkObj.optString("link")
                        
                        val apiStr = when (val apiVal = linkObj.opt("api")) {
                            is JSONObject -> apiVal.toString()
                            is JSONArray -> apiVal.toString()
                            is String -> apiVal
                            else -> linkObj.optString("api")
                        }
                        // As in parseAdminApiJson, has() guards against optInt's default of 0
                        // being read as clearkey.
                        val scheme = if (linkObj.has("scheme")) linkObj.optInt("scheme") else null
                        val tokenApi = linkObj.optString("tokenApi")
                        
                        // Determine DRM type based on scheme
                        val drmScheme = when(scheme) {
                            0 -> "clearkey"
                            1 -> "widevine"
                            else -> null
                        }

                        extraLinks.add(LiveMatchSource(linkName, linkUrl, apiStr, drmScheme, token = tokenApi))
                    }
                }

                // The first link is the primary stream
                if (extraLinks.isNotEmpty()) {
                    val best = extraLinks[0]
                    primaryUrl = best.url
                    primaryDrmScheme = best.effectiveDrmScheme()
                    primaryDrmKey = best.effectiveDrmKey()
                }
                
                // Every channel from this shape is grouped as Sports, whatever category it came
                // from.
                channels.add(M3uChannel(
                    name = name,
                    logo = logo,
                    group = "Sports",
                    url = primaryUrl,
                    drmScheme = primaryDrmScheme,
                    drmLicenseKey = primaryDrmKey,
                    extraLinks = extraLinks
                ))
            }
        }
        return channels
    }

    /**
     * The top-level keys decide the shape: channels first, then matches, otherwise every
     * array-valued key is treated as a category. getJSONArray throws when the key holds a
     * non-array, and the catch below turns that into an empty or partial result.
     */
    private fun parseJsonObjectInternal(jsonObject: JSONObject): List<M3uChannel> {
        val channels = mutableListOf<M3uChannel>()
        try {
            // Case 1: Zee5 Format { "channels": [...] }
            if (jsonObject.has("channels")) {
                val arr = jsonObject.getJSONArray("channels")
                for (i in 0 until arr.length()) {
                    // The per-item parser returns null for items without an mpd value, and those
                    // are skipped.
                    arr.optJSONObject(i)?.let { obj ->
                        parseZee5Channel(obj)?.let { channels.add(it) }
                    }
                }
            }
            // Case 2: Fancode/SonyLiv { "matches": [...] } or { "name": "Sonyliv", "matches": [...] }
            else if (jsonObject.has("matches")) {
                // The name test is a case-insensitive substring match against the literal, so any
                // name containing it picks the first match parser; a missing name gives an empty
                // string and the second parser.
                val name = jsonObject.optString("name")
                if (name.contains("Sonyliv", ignoreCase = true)) {
                     val arr = jsonObject.getJSONArray("matches")
                     for (i in 0 until arr.length()) {
                         arr.optJSONObject(i)?.let { obj -> channels.add(parseSonyLivMatch(obj)) }
                     }
                } else {
                     val arr = jsonObject.getJSONArray("matches")
                     for (i in 0 until arr.length()) {
                         arr.optJSONObject(i)?.let { obj -> channels.add(parseFancodeMatch(obj)) }
                     }
                }
            }
            // Case 3: Generic Key:Value Map of Arrays
            // Example: { "Movies": [...], "Live": [...] }
            else {
                // Keys are visited in the order keys() yields them; values that are strings,
                // numbers or nested objects are ignored.
                val keys = jsonObject.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    val value = jsonObject.opt(key)
                    if (value is JSONArray) {
                         for (i in 0 until value.length()) {
                             // Entries that are not objects are skipped.
                             val obj = value.optJSONObject(i) ?: continue
                             
                             // Only objects with a name and a url, link, stream or logo count as channels
                             if (obj.has("name") && (obj.has("url") || obj.has("link") || obj.has("stream") || obj.has("logo"))) {
                                 // Pass 'key' (the parent key) as the category name
                                 // trim() the key to handle " Linear Channels " -> "Linear Channels"
                                 parseGenericJsonChannel(obj, defaultGroup = key.trim())?.let { channels.add(it) }
                             }
                         }
                    }
                }
            }
        } catch (e: Exception) {
            // An exception stops the loops and returns whatever was gathered before it.
            Log.e("M3uParser", "Error parsing JSON Object", e)
        }
        return channels
    }

    /**
     * The stream URL is not taken from the item but composed from the relay address and the id, so
     * an item without an id still yields a URL ending with an empty id parameter. The link2 key
     * that selected this parser is not read.
     */
    private fun parseJioTvJson(jsonArray: JSONArray): List<M3uChannel> {
        val channels = mutableListOf<M3uChannel>()
        for (i in 0 until jsonArray.length()) {
            val obj = jsonArray.optJSONObject(i) ?: continue
            val id = obj.optString("id")
            // Underscores become spaces, e.g. "News_24_HD" becomes "News 24 HD".
            val name = obj.optString("name").replace("_", " ")
            // The fallback group applies only when genre is missing; an empty genre stays empty.
            val group = obj.optString("genre", "JioTV")
            val logo = obj.optString("img")
            
            // Construct JSTR Proxy URL
            val jioUrl = "https://streamrelay.example/jstrweb2/jstr.php?id=$id"
            
            // Every item gets the same fixed desktop browser User-Agent and no DRM fields.
            val headers = mapOf("User-Agent" to "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
            
            if (jioUrl.isNotEmpty()) {
                channels.add(M3uChannel(
                    name = name,
                    url = jioUrl,
                    logo = logo,
                    group = group,
                    headers = headers
                ))
            }
        }
        return channels
    }

    private fun parseJioTvWebJson(jsonArray: JSONArray): List<M3uChannel> {
        val channels = mutableListOf<M3uChannel>()
        for (i in 0 until jsonArray.length()) {
            val obj = jsonArray.optJSONObject(i) ?: continue
            val name = obj.optString("name")
            val logo = obj.optString("logo")
            val group = obj.optString("category", "JioTV")
            val url = obj.optString("mpd")
            
            // Items with a missing or empty mpd are skipped.
            if (url.isEmpty()) continue
            
            // Headers are added only for non-empty fields, so the map may end up empty.
            val headers = mutableMapOf<String, String>()
            val ua = obj.optString("userAgent")
            if (ua.isNotEmpty()) headers["User-Agent"] = ua
            
            val referer = obj.optString("referer")
            if (referer.isNotEmpty()) headers["Referer"] = referer
            
            val token = obj.optString("token")
            // The token value is stored verbatim under Cookie.
            if (token.isNotEmpty()) headers["Cookie"] = token
            
            var drmScheme: String? = null
            var drmLicenseKey: String? = null
            
            val drmObj = obj.optJSONObject("drm")
            // Only the first entry of drm is used: its key is the key id and its string value the
            // key, joined as "kid:key" with the clearkey scheme. Further entries are ignored, and
            // an entry with an empty half leaves the channel without DRM.
            if (drmObj != null && drmObj.length() > 0) {
                val keys = drmObj.keys()
                if (keys.hasNext()) {
                    val kid = keys.next()
                    val key = drmObj.optString(kid)
                    if (kid.isNotEmpty() && key.isNotEmpty()) {
                        drmScheme = "clearkey"
                        drmLicenseKey = "$kid:$key"
                    }
                }
            }
            
            channels.add(M3uChannel(
                name = name,
                url = url,
                logo = logo,
                group = group,
                headers = headers,
                drmScheme = drmScheme,
                drmLicenseKey = drmLicenseKey
            ))
        }
        return channels
    }

    // ---- SPECIFIC PARSERS ----

    private fun parseZee5Channel(obj: JSONObject): M3uChannel? {
        // Items with an empty mpd return null and are dropped; every other item gets a fixed group
        // name and a fixed desktop User-Agent.
        val name = obj.optString("name")
        val logo = obj.optString("logo")
        
        // Stream link is in the 'mpd' field
        val url = obj.optString("mpd")
        if (url.isEmpty()) return null
        
        val defaultUserAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
        
        val group = "Zee5"
        val headers = mutableMapOf(
            "User-Agent" to defaultUserAgent
        )
        
        var drmScheme: String? = null
        var drmLicenseKey: String? = null
        
        // getJSONObject throws when clearkey holds a non-object; parseJsonObjectInternal catches
        // that, stops and returns the channels gathered so far.
        if (obj.has("clearkey")) {
            val ckObj = obj.getJSONObject("clearkey")
            val keyId = ckObj.optString("keyId")
            val key = ckObj.optString("key")
            // Both halves must be non-empty; they are joined as "keyId:key", the same kid:key form
            // the M3U path collects.
            if (keyId.isNotEmpty() && key.isNotEmpty()) {
                drmScheme = "clearkey"
                drmLicenseKey = "$keyId:$key"
            }
        }

        return M3uChannel(
            name = name,
            url = url,
            logo = logo,
            group = group,
            headers = headers,
            drmScheme = drmScheme,
            drmLicenseKey = drmLicenseKey
        )
    }

    private fun parseSonyLivMatch(obj: JSONObject): M3uChannel {
        // The name prefers match_name and falls back to event_name when it is empty; a true isLive
        // appends " (LIVE)", e.g. "A vs B" becomes "A vs B (LIVE)".
        val matchName = obj.optString("match_name")
        val eventName = obj.optString("event_name")
        var name = if (matchName.isNotEmpty()) matchName else eventName
        
        if (obj.optBoolean("isLive")) {
            name += " (LIVE)"
        }
        
        val logo = obj.optString("src") // "src" field
        // contentId is stored as the url as is; nothing is composed around it, and an empty
        // contentId still yields a channel.
        val url = obj.optString("contentId") // "contentId" is used as the stream URL
        // The fallback group applies only when event_category is missing; an empty value stays
        // empty.
        val group = obj.optString("event_category", "SonyLiv")
        
        // Referer header for SonyLiv
        val headers = mapOf("Referer" to "https://www.sonyliv.com/")
        
        return M3uChannel(
            name = name,
            url = url,
            logo = logo,
            group = group,
            headers = headers
        )
    }

    private fun parseFancodeMatch(obj: JSONObject): M3uChannel {
        val matchName = obj.optString("match_name")
        val title = obj.optString("title")
        var name = if (matchName.isNotEmpty()) matchName else title
        
        // Append status to name if available
        val status = obj.optString("status")
        // A non-empty status is appended in parentheses, e.g. title "A vs B" with status "LIVE"
        // gives "A vs B (LIVE)".
        if (status.isNotEmpty()) {
            name += " ($status)"
        }

        // Group Logic: 'event_name', then 'tournament', then 'event_category'
        val group = obj.optString("event_name", obj.optString("tournament", obj.optString("event_category", "Sports")))
        
        // Image/Logo Logic: image_cdn -> APP, else 'image'; 'src' wins when present
        var logo = obj.optJSONObject("image_cdn")?.optString("APP") ?: obj.optString("image")
        // optString with a fallback falls back only on a missing key, so an empty event_name
        // yields an empty group instead of the tournament. Likewise image is read only when
        // image_cdn is absent or not an object, because optString returns an empty string, never
        // null, for a missing APP. A present src then replaces both.
        if (obj.has("src")) logo = obj.optString("src")
        
        // URL fields in order: adfree_url, dai_url, STREAMING_CDN -> Primary_Playback_URL
        var url = obj.optString("adfree_url")
        // Each later field is tried only while url is still empty, e.g. an empty adfree_url and a
        // set dai_url pick dai_url; if all three are empty the channel is still returned with an
        // empty url.
        if (url.isEmpty()) url = obj.optString("dai_url")
        if (url.isEmpty()) {
             url = obj.optJSONObject("STREAMING_CDN")?.optString("Primary_Playback_URL") ?: ""
        }
        
        // Referer header for Fancode
        val headers = mapOf("Referer" to "https://fancode.com/")

        // Every match gets the same fixed Referer and no DRM fields.
        return M3uChannel(
            name = name,
            url = url,
            logo = logo,
            group = group,
            headers = headers
        )
    }

    /**
     * Maps loosely named keys onto a channel. defaultGroup applies only when neither a group field
     * nor a group-title inside the name supplies a group. Returns null when no url was found.
     */
    private fun parseGenericJsonChannel(obj: JSONObject, defaultGroup: String = "Unknown"): M3uChannel? {
        // Map common keys from generic lists
        val rawName = obj.optString("name", "Unknown Channel")
        // Each nested fallback is used only when the outer key is missing, so an empty "link" wins
        // over a set url and the method returns null.
        val logo = obj.optString("logo", obj.optString("thumbnail", obj.optString("src", "")))
        val url = obj.optString("link", obj.optString("url", obj.optString("stream", "")))
        val jsonGroup = obj.optString("group", obj.optString("group_title", ""))
        
        // Name Cleanup: names carrying EXTINF metadata keep their group-title and only the title part
        var name = rawName
        var nameGroup = ""
        // Names holding a pasted EXTINF line, e.g. "#EXTINF:-1 group-title=\"Kids\",Cartoon One",
        // give nameGroup "Kids" and the name "Cartoon One".
        if (name.contains("group-title=")) {
            nameGroup = extractAttribute(name, "group-title")
            
            // Find the separator: prefer last '|', else first ',' outside quotes
            val lastPipe = name.lastIndexOf('|')
            // When the name contains any pipe, the text after the last one becomes the name.
            if (lastPipe != -1) {
                name = name.substring(lastPipe + 1).trim()
            } else {
                // Find first ',' outside quotes
                var firstCommaOutside = -1
                var inQuotes = false
                // The quote state flips on every double quote, so commas inside group-title="News,
                // Live" are passed over.
                for (i in 0 until name.length) {
                    val c = name[i]
                    if (c == '"') inQuotes = !inQuotes
                    else if (c == ',' && !inQuotes) {
                        firstCommaOutside = i
                        break
                    }
                }
                
                if (firstCommaOutside != -1) {
                     name = name.substring(firstCommaOutside + 1).trim()
                } else {
                     // Fallback to last comma
                     val lastComma = name.lastIndexOf(',')
                     // Reached when every comma sits inside quotes; with no comma at all the whole
                     // raw name is kept.
                     if (lastComma != -1) {
                          name = name.substring(lastComma + 1).trim()
                     }
                }
            }
        }
        
        
        var group = jsonGroup
        // Group priority is the group or group_title field, then the group-title found in the
        // name, then defaultGroup.
        if (group.isEmpty()) {
            group = nameGroup.ifEmpty { defaultGroup }
        }
        
        // Extract Headers
        val headers = mutableMapOf<String, String>()
        
        // 1. Keys Iteration
        val keys = obj.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // Every other key whose string form is non-empty becomes a header, so fields such as
            // thumbnail, src or numeric ids also land in the map.
            if (key !in listOf("name", "logo", "link", "url", "stream", "group", "group_title")) {
                val value = obj.optString(key)
                if (value.isNotEmpty()) {
                    // Normalize Keys
                    val normalizedKey = when (key.lowercase(Locale.getDefault())) {
                        "user-agent" -> "User-Agent"
                        "referer" -> "Referer"
                        "origin" -> "Origin"
                        "cookie" -> "Cookie"
                        else -> key
                    }
                    // Only four header names are recased; other keys keep their spelling, and a
                    // later key that normalizes to the same name overwrites an earlier one.
                    headers[normalizedKey] = value
                }
            }
        }

        // --- 2. HEURISTICS for known Providers (Airteltv, etc) ---
        if (url.contains("airteltv") || url.contains("live3.php")) {
             val ua = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
             // For URLs matching this block's substrings the User-Agent is overwritten even when
             // the JSON supplied one.
             headers["User-Agent"] = ua
             
             // Player page carrying the stream URL as referer
             val playerReferer = "https://streamrelay.example/airteltv-web/player.html?url=" + URLEncoder.encode(url, "UTF-8")
             headers["Referer"] = playerReferer
             
             // Common Fetch Headers to mimic browser
             headers["Accept"] = "*/*"
             // These fetch headers are set unconditionally for matching URLs.
             headers["Accept-Language"] = "en-US,en;q=0.9"
             headers["Sec-Fetch-Site"] = "same-origin"
             headers["Sec-Fetch-Mode"] = "cors"
             headers["Sec-Fetch-Dest"] = "empty"
        }
        
        // --- 3. HEURISTICS for the relay host / Spicetv ---
        if (url.contains("streamrelay.example", ignoreCase = true) || url.contains("spicetv", ignoreCase = true)) {
            // tatatv-web streams get their own referer
            if (url.contains("tatatv-web")) {
                // URLs with that path segment get a path-specific Referer. Both Referers are set
                // only when none exists yet, so one from the JSON or from the block above wins.
                if (!headers.containsKey("Referer")) headers["Referer"] = "https://streamrelay.example/tatatv-web/"
            } else {
                if (!headers.containsKey("Referer")) headers["Referer"] = "https://streamrelay.example/"
            }
            if (!headers.containsKey("Origin")) headers["Origin"] = "https://streamrelay.example"
            if (!headers.containsKey("User-Agent")) {
                headers["User-Agent"] = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
            }
            // The fetch headers and Accept here are always overwritten, replacing any supplied
            // values.
            headers["Sec-Fetch-Site"] = "same-origin"
            headers["Sec-Fetch-Mode"] = "cors"
            headers["Sec-Fetch-Dest"] = "empty"
            headers["Accept"] = "*/*"
        }
        
        // --- 4. HEURISTICS for the channel box host / Mac Single Script ---
        if (url.contains("channelbox.example", ignoreCase = true) || url.contains("mac_single_script", ignoreCase = true)) {
             // This block only fills gaps: an existing User-Agent or Referer is kept.
             if (!headers.containsKey("User-Agent")) {
                headers["User-Agent"] = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
            }
            if (!headers.containsKey("Referer")) {
                headers["Referer"] = "https://channelbox.example/"
            }
        }

        // An empty url, after all fallbacks, rejects the whole object.
        if (url.isNotEmpty()) {
            return M3uChannel(name, logo, url, group, headers)
        }
        return null
    }

    /**
     * Specifically for Xtream Codes API format
     * Handles the difference between stream_id (Live/VOD) and series_id (Series)
     */
    fun parseXtreamJson(
        jsonString: String, 
        baseUrl: String, 
        user: String, 
        pass: String, 
        type: String,
        categoryMap: Map<String, String> = emptyMap()
    ): List<M3uChannel> {
        // The input must be a top-level JSON array; anything else throws inside the try and yields
        // an empty list. Each object becomes a channel whose URL is built from baseUrl, the
        // credentials and the item's id according to type.
        val channels = mutableListOf<M3uChannel>()
        try {
            val jsonArray = JSONArray(jsonString)
            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.optJSONObject(i) ?: continue
                
                val name = obj.optString("name", "Unknown")
                // cover is read only when stream_icon is missing, which serves listings that use
                // cover instead.
                val logo = obj.optString("stream_icon", obj.optString("cover", ""))
                // category_id defaults to "0"; an id missing from categoryMap gives a label such
                // as "Category 17".
                val catId = obj.optString("category_id", "0")
                val group = categoryMap[catId] ?: "Category $catId"
                
                var url = ""
                // An unrecognized type leaves url empty, so the item is skipped. baseUrl is joined
                // with '/' as given, e.g. type "movie" with stream_id 42 and container_extension
                // "mkv" gives baseUrl + "/movie/user/pass/42.mkv".
                when (type) {
                    "live" -> {
                        val streamId = obj.optString("stream_id")
                        // Live streams always get the .ts extension, whatever the item says.
                        url = "$baseUrl/live/$user/$pass/$streamId.ts"
                    }
                    "movie" -> {
                        val streamId = obj.optString("stream_id")
                        val ext = obj.optString("container_extension", "mp4")
                        url = "$baseUrl/movie/$user/$pass/$streamId.$ext"
                    }
                    "series" -> {
                        // Series items have series_id, NOT stream_id
                        val seriesId = obj.optString("series_id")
                        // Series URLs carry the series id and no extension.
                        url = "$baseUrl/series/$user/$pass/$seriesId" 
                    }
                }
                
                if (url.isNotEmpty()) {
                    channels.add(M3uChannel(name, logo, url, group))
                }
            }
        } catch (e: Exception) {
            Log.e("M3uParser", "Error parsing Xtream JSON", e)
        }
        return channels
    }

    // --- M3U PARSERS ---

    private fun parseM3uString(content: String): List<M3uChannel> {
        // Wraps the text in a reader so in-memory playlists share the line parser with streamed
        // ones.
        val reader = BufferedReader(StringReader(content))
        return parseM3uReader(reader)
    }

    /**
     * Reads until readLine returns null and does not close the reader. Directive lines accumulate
     * into the current* variables, and each accepted stream line emits one channel from them and
     * then clears them, so metadata always applies to the next stream line, never to the previous
     * one.
     */
    fun parseM3uReader(reader: BufferedReader): List<M3uChannel> {
        val channels = mutableListOf<M3uChannel>()
        var line: String?
        
        var currentName = ""
        var currentLogo = ""
        var currentGroup = ""
        var currentTvgId = ""
        var currentTvgName = ""
        var currentStatus: String = ""
        // currentHeaders also serves as a scratch map for internal DRM keys, which are filtered
        // out before a channel is built; currentDrmKeys collects kid:key pairs and key URIs.
        var currentHeaders = mutableMapOf<String, String>()
        var currentDrmKeys = mutableListOf<String>()
        // globalEpgUrl is never reset, so every channel emitted after a header naming an EPG
        // address carries it, and channels emitted before it get null.
        var globalEpgUrl: String? = null
        
        // Last added entry, reused for URL lines that follow without their own #EXTINF
        var lastValidName = ""
        var lastValidLogo = ""
        var lastValidGroup = ""
        var lastValidTvgId = ""
        var lastValidTvgName = ""
        var consecutiveUrlCount = 0
        
        // Each line is trimmed first, so indentation and trailing spaces never affect the prefix
        // checks or the URLs.
        while (reader.readLine().also { line = it } != null) {
            line = line!!.trim()
            
            if (line!!.startsWith("#")) {
                // Global EPG URL from the #EXTM3U header
                if (line!!.startsWith("#EXTM3U", true)) {
                    var epgUrlAttr = extractAttribute(line!!, "x-tvg-url")
                    if (epgUrlAttr.isEmpty()) epgUrlAttr = extractAttribute(line!!, "url-tvg")
                    if (epgUrlAttr.isEmpty()) epgUrlAttr = extractAttribute(line!!, "tvg-url")
                    if (epgUrlAttr.isEmpty()) epgUrlAttr = extractAttribute(line!!, "epg-url")
                    
                    if (epgUrlAttr.isNotEmpty()) {
                        globalEpgUrl = epgUrlAttr
                        Log.d("M3uParser", "Found global EPG URL: $globalEpgUrl")
                    }
                }

                // Header repair: case insensitivity & spacing
                // Matches: #  EXTINF, # kodiprop (lowercase), # exthttp, etc.
                if (line!!.uppercase().startsWith("# EXT") || line!!.uppercase().startsWith("# KODI")) {
                    line = "#" + line!!.substring(1).trimStart()
                }
                
                // Alternate spellings are rewritten so the EXTVLCOPT branch handles them, e.g.
                // "#EXT-VLC-OPT:http-origin=x" becomes "#EXTVLCOPT:http-origin=x".
                if (line!!.startsWith("#EXT-X-VLC-OPT:", true) || line!!.startsWith("#EXT-VLC-OPT:", true)) {
                    line = "#EXTVLCOPT:" + line!!.substringAfter(":")
                }
            }

            // This branch overwrites name, logo, group, ids and status but leaves currentHeaders
            // and currentDrmKeys alone, so option lines placed before or after it still apply to
            // the next stream line.
            if (line!!.startsWith("#EXTINF:", true)) {
                // Each fallback attribute is tried only when the primary one is missing or empty.
                currentLogo = extractAttribute(line!!, "tvg-logo").ifEmpty { extractAttribute(line!!, "logo") }
                currentGroup = extractAttribute(line!!, "group-title").ifEmpty { extractAttribute(line!!, "group") }
                currentTvgId = extractAttribute(line!!, "tvg-id").ifEmpty { extractAttribute(line!!, "id") }
                currentTvgName = extractAttribute(line!!, "tvg-name")
                currentStatus = extractAttribute(line!!, "status")
                
                // user-agent and referer from EXTINF attributes
                val uaAttr = extractAttribute(line!!, "user-agent").ifEmpty { extractAttribute(line!!, "http-user-agent") }
                // Header attributes on the EXTINF line go straight into the pending headers, where
                // later option lines for the same entry can overwrite them.
                if (uaAttr.isNotEmpty()) currentHeaders["User-Agent"] = uaAttr
                
                val refAttr = extractAttribute(line!!, "referer").ifEmpty { extractAttribute(line!!, "referrer") }
                if (refAttr.isNotEmpty()) currentHeaders["Referer"] = refAttr
                
                // Name Extraction logic
                val metadataPart = line!!.substringAfter(":", "")
                var titleStartIndex = -1
                var inQuotes = false
                
                // End of the duration field (first space or comma)
                var durationEnd = -1
                // durationEnd marks the first space or comma, which ends the duration field such
                // as "-1".
                for (i in metadataPart.indices) {
                    if (metadataPart[i] == ' ' || metadataPart[i] == ',') {
                        durationEnd = i
                        break
                    }
                }

                // A comma outside quotes starts the title, unless it is the comma right after
                // the duration followed by a space, or the text after it is an attribute (key="...")
                var potentialStart = -1
                // E.g. for -1 tvg-id="n1" group-title="News, Live",News 24 the comma inside quotes
                // is passed over and the one after the closing quote starts the title "News 24".
                // For -1,tvg-logo="l",News 24 the comma after -1 is a candidate, but the text
                // after it starts an attribute, so the scan goes on to the next comma.
                for (i in metadataPart.indices) {
                    val c = metadataPart[i]
                    if (c == '"') inQuotes = !inQuotes
                    else if (c == ',' && !inQuotes &&
                        !(i == durationEnd && i < metadataPart.length - 1 && metadataPart[i + 1] == ' ')) {
                        potentialStart = i
                        val remainder = metadataPart.substring(i + 1).trimStart()
                        if (remainder.isNotEmpty() && !Regex("^[a-zA-Z0-9_-]+=\"").containsMatchIn(remainder)) {
                            titleStartIndex = i
                            break
                        }
                    }
                }
                
                // Fallback: last candidate comma
                if (titleStartIndex == -1 && potentialStart != -1) {
                    // When every candidate was followed by attribute text or nothing, the last
                    // candidate seen is used; e.g. -1 tvg-name="A", yields an empty title, which
                    // the tvg-name check below turns into "A".
                    titleStartIndex = potentialStart
                }
                
                if (titleStartIndex != -1) {
                    currentName = metadataPart.substring(titleStartIndex + 1).trim()
                } else {
                    // With no candidate comma, the whole metadata, duration included, becomes the
                    // name.
                    currentName = metadataPart.trim() // No separator found
                }
                
                if (currentName.isEmpty() && currentTvgName.isNotEmpty()) {
                    currentName = currentTvgName
                }
                // Clearing lastValidName stops a stream line after this EXTINF from borrowing the
                // previous entry's metadata, even when this entry's name ends up empty.
                lastValidName = ""
                consecutiveUrlCount = 0
            }
            else if (line!!.startsWith("#EXTGRP:", true)) {
                // EXTGRP overrides the group only when it comes after the EXTINF line, because
                // EXTINF reassigns currentGroup, empty or not.
                val groupVal = line!!.substringAfter(":").trim()
                if (groupVal.isNotEmpty()) currentGroup = groupVal
            }
            // Handle EXT-X-KEY (HLS DRM)
            else if (line!!.startsWith("#EXT-X-KEY:", true) || line!!.startsWith("#EXT-X-SESSION-KEY:", true)) {
                val uri = extractAttribute(line!!, "URI")
                val keyFormat = extractAttribute(line!!, "KEYFORMAT")
                val lowerFormat = keyFormat.lowercase(Locale.getDefault())
                
                // A URI containing ':' but not '://' is read as a kid:key pair, e.g. URI="kid:key"
                // adds that pair and marks clearkey even without a KEYFORMAT.
                if (lowerFormat.contains("clearkey") || (uri.contains(":") && !uri.contains("://"))) {
                    // Clearkey logic: URI="kid:key_hex" (an address such as https://... is not a pair)
                    currentHeaders["drm_scheme"] = "clearkey"
                    if (uri.isNotEmpty()) currentDrmKeys.add(uri)
                } else if (lowerFormat.contains("widevine")) {
                    // Widevine logic: URI is the license
                    currentHeaders["drm_scheme"] = "widevine"
                    // For widevine the URI is stored as the license address in the internal
                    // drm_license_key entry.
                    if (uri.isNotEmpty()) currentHeaders["drm_license_key"] = uri
                } else if (uri.isNotEmpty()) {
                    // Any other non-empty URI is still collected into currentDrmKeys, which later
                    // makes the scheme default to clearkey and puts the URI into the joined
                    // license key.
                    currentDrmKeys.add(uri)
                }
            }
            else if (line!!.isNotEmpty() && !line!!.startsWith("#")) {
                // A line containing any of these substrings is not treated as a stream line,
                // whatever else it holds; the pending metadata stays for the next line.
                var isGarbage = line!!.contains("<") || line!!.contains(">") ||
                        line!!.contains("function") || line!!.contains("var ") ||
                        line!!.contains("window.location") || line!!.contains("document.") ||
                        line!!.contains("const ") || line!!.contains("let ") ||
                        line!!.contains("{") || line!!.contains("}")

                if (!isGarbage) {
                    if (currentName.isEmpty()) {
                        // A stream line with no pending name reuses the last emitted entry's name,
                        // logo, group and ids, so several URLs under one EXTINF become separate
                        // channels with the same metadata; headers and DRM data are not carried
                        // over.
                        if (lastValidName.isNotEmpty()) {
                            consecutiveUrlCount++
                            currentName = lastValidName
                            currentLogo = lastValidLogo
                            currentGroup = lastValidGroup
                            currentTvgId = lastValidTvgId
                            currentTvgName = lastValidTvgName
                        } else {
                            // Without any previous entry, a name query parameter is used and
                            // URL-decoded, e.g. "...?id=7&name=News%2024" gives "News 24"; a
                            // malformed escape falls back to the raw text.
                            val rName = extractQueryParam(line!!, "name")
                            if (rName.isNotEmpty()) {
                                currentName = try { URLDecoder.decode(rName, "UTF-8") } catch (e: IllegalArgumentException) { rName }
                            } else {
                                currentName = inferNameFromUrl(line!!)
                            }
                        }
                    }
                    
                    if (currentName.isEmpty()) {
                         currentName = "Unknown Channel"
                    }

                    // A fallback name, or one shorter than two characters, is accepted only on
                    // http, https, rtmp or rtsp lines. Otherwise the line is discarded and the
                    // pending name, logo, group and headers are cleared, while ids, status and DRM
                    // keys stay; e.g. a bare line "foo" gets "Unknown Channel" and is dropped.
                    if (currentName == "Unknown Channel" || currentName.length < 2) {
                        if (!line!!.startsWith("http") && !line!!.startsWith("rtmp") && !line!!.startsWith("rtsp")) {
                            currentName = ""
                            currentLogo = ""
                            currentGroup = ""
                            currentHeaders = mutableMapOf()
                            isGarbage = true
                        }
                    }

                    if (!isGarbage && currentName.isNotEmpty()) {
                        var url = line!!
                        
                        // Header parsing from the URL line
                        var headerPart = ""
                        
                        // Pattern 1: URL?|Headers (custom standard)
                        if (line!!.contains("?|")) {
                             // "?|" is checked first so the '?' is not left on the URL, e.g.
                             // "a.m3u8?|User-Agent=X" gives the url "a.m3u8" and the header text
                             // "User-Agent=X".
                             val split = line!!.split("?|", limit = 2)
                             url = split[0].trim()
                             headerPart = split[1]
                        }
                        // Pattern 2: URL|Headers (standard M3U)
                        else if (line!!.contains("|")) {
                            val split = line!!.split("|", limit = 2)
                            // Only if it looks like headers (contains = and a known key)
                             if (split[1].contains("=") && (split[1].contains("User-Agent", ignoreCase=true) || split[1].contains("drm", ignoreCase=true) || split[1].contains("inputstream", ignoreCase=true) || split[1].contains("Cookie", ignoreCase=true) || split[1].contains("Referer", ignoreCase=true) || split[1].contains("license", ignoreCase=true))) {
                                url = split[0].trim()
                                headerPart = split[1]
                            }
                        }
                        // Pattern 3: URL#Headers
                        else if (line!!.contains("#") && !line!!.startsWith("#")) {
                             val hashIndex = line!!.indexOf('#')
                             val rawPart = line!!.substring(hashIndex + 1).trim()
                             // As with the pipe, the text after '#' must contain '=' and a known
                             // key word, so an ordinary fragment stays part of the URL.
                             if (rawPart.contains("=") && (rawPart.contains("User-Agent", true) || rawPart.contains("Referer", true) || rawPart.contains("drm", true) || rawPart.contains("Cookie", true))) {
                                 url = line!!.substring(0, hashIndex).trim()
                                 headerPart = rawPart
                             }
                        }

                        // Pairs are split on '&' and then at the first '=', so a value may contain
                        // '=' but not '&'; pairs without '=' are dropped.
                        if (headerPart.isNotEmpty()) {
                            // Pairs are separated by '&'
                            headerPart.split("&").forEach { pair ->
                                val kv = pair.split("=", limit = 2)
                                if (kv.size == 2) {
                                    val key = kv[0].trim()
                                    var value = kv[1].trim()
                                    
                                    // URL-decode values that look encoded
                                    try {
                                        // Only values containing '%' are decoded, e.g.
                                        // "Mozilla%2F5.0" becomes "Mozilla/5.0"; a malformed
                                        // escape keeps the raw value.
                                        if (value.contains("%")) value = URLDecoder.decode(value, "UTF-8")
                                    } catch (ignored: Exception) {}
                                    
                                    // Normalize Keys
                                    val lowerKey = key.lowercase(Locale.getDefault())
                                    // Spelling variants collapse to one header name, so a later
                                    // duplicate overwrites an earlier one, and these values
                                    // replace ones set by EXTINF or option lines for the same
                                    // entry; unlisted keys keep their case.
                                    val finalKey = when (lowerKey) {
                                        "user-agent", "useragent" -> "User-Agent"
                                        "referer", "referrer" -> "Referer"
                                        "origin" -> "Origin"
                                        "cookie" -> "Cookie"
                                        "authorization" -> "Authorization"
                                        "accept" -> "Accept"
                                        "x-forwarded-for" -> "x-forwarded-for"
                                        else -> key
                                    }
                                    currentHeaders[finalKey] = value
                                }
                            }
                        }
                        
                        // --- HEURISTICS for known domains (Global Parse) ---
                        if (url.contains("streamrelay.example", ignoreCase = true) || url.contains("spicetv", ignoreCase = true)) {
                            // These defaults fill only missing headers, so values taken from the
                            // playlist always win.
                            if (!currentHeaders.containsKey("Referer")) currentHeaders["Referer"] = "https://streamrelay.example/"
                            if (!currentHeaders.containsKey("Origin")) currentHeaders["Origin"] = "https://streamrelay.example"
                            if (!currentHeaders.containsKey("User-Agent")) {
                                currentHeaders["User-Agent"] = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
                            }
                        }

                        if (url.contains("channelbox.example", ignoreCase = true) || url.contains("mac_single_script", ignoreCase = true)) {
                             if (!currentHeaders.containsKey("User-Agent")) {
                                currentHeaders["User-Agent"] = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
                            }
                            if (!currentHeaders.containsKey("Referer")) currentHeaders["Referer"] = "https://channelbox.example/"
                        }

                        // Determine DRM
                        var drmScheme = currentHeaders["drm_scheme"] ?: currentHeaders["drmScheme"] ?: currentHeaders["inputstream.adaptive.license_type"]
                        
                        // Normalize the scheme name
                        if (drmScheme != null) {
                           // The scheme comes from the first key present among drm_scheme,
                           // drmScheme and the license_type property; a substring match maps e.g.
                           // "com.widevine.alpha" to "widevine", and other values pass through
                           // unchanged.
                           val dsLower = drmScheme.lowercase(Locale.getDefault())
                           if (dsLower.contains("clearkey")) drmScheme = "clearkey"
                           else if (dsLower.contains("widevine")) drmScheme = "widevine"
                        }

                        // Collected keys without any declared scheme imply clearkey.
                        if (drmScheme == null && currentDrmKeys.isNotEmpty()) {
                            drmScheme = "clearkey"
                        }

                        val securityLevel = currentHeaders["securityLevel"] ?: currentHeaders["security_level"]

                        // All collected entries are joined with '|', e.g. "k1:v1" and "k2:v2" give
                        // "k1:v1|k2:v2"; they take priority over any license address stored among
                        // the headers.
                        var drmLicenseKey = if (currentDrmKeys.isNotEmpty()) {
                            currentDrmKeys.joinToString("|")
                        } else {
                            currentHeaders["drm_license_key"] ?: currentHeaders["drmLicense"] ?: currentHeaders["drm_license"] ?: currentHeaders["inputstream.adaptive.license_key"]
                        }

                        // Bake security level into a license URL
                        if (securityLevel != null && drmLicenseKey != null && drmLicenseKey.startsWith("http") && !drmLicenseKey.contains("securityLevel=")) {
                            // E.g. level L1 on a license address without '?' appends
                            // "?securityLevel=L1", and on one that has a query appends
                            // "&securityLevel=L1"; key pairs and addresses already naming
                            // securityLevel are left as they are.
                            val separator = if (drmLicenseKey.contains("?")) "&" else "?"
                            drmLicenseKey = "${drmLicenseKey}${separator}securityLevel=$securityLevel"
                        }
                        
                        // Clean Headers (Remove internal keys)
                        val cleanHeaders = currentHeaders.filterKeys { 
                            // The channel gets a filtered copy without the DRM scheme, license and
                            // security-level entries; keys not named in this filter stay in the
                            // copy.
                            it != "drm_scheme" && it != "drmScheme" && it != "drm_license_key" && it != "drmLicense" && it != "drm_license" && it != "securityLevel" && it != "security_level"
                        }.toMutableMap()

                        // Default User-Agent, with a different one for Hotstar mirrors
                        if (!cleanHeaders.containsKey("User-Agent")) {
                            // Without a supplied User-Agent, URLs on the listed hosts get a
                            // different fixed User-Agent plus Accept, and all others get the
                            // common desktop string, so every M3U channel ends up with a
                            // User-Agent.
                            val isHotstar = url.contains("edge-one.example") || 
                                            url.contains("edge-two.example") ||
                                            url.contains("hls.hotstar.com") ||
                                            url.contains("edge-three.example")
                            
                            if (isHotstar) {
                                cleanHeaders["User-Agent"] = "Mozilla/5.0 (Windows NT 10.0; rv:78.0) Gecko/20100101 Firefox/78.0"
                                cleanHeaders["Accept"] = "*/*"
                            } else {
                                cleanHeaders["User-Agent"] = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
                            }
                        }
                        
                        // Group normalization
                        val finalGroup = if (currentGroup == "-") "General" 
                                         else if (currentGroup.isNotEmpty()) currentGroup.lowercase().replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() } 
                                         else currentGroup

                        // finalGroup above maps "-" to "General" and otherwise lowercases the
                        // group and capitalizes its first letter, e.g. "LIVE SPORTS" becomes "Live
                        // sports"; an empty group stays empty. The tvg id falls back to tvg-name,
                        // then to the display name.
                        if (currentTvgId.isEmpty()) currentTvgId = currentTvgName.ifEmpty { currentName }

                        // epgUrl stays null until an EXTM3U header carrying one of the EPG
                        // attributes has been read.
                        channels.add(M3uChannel(
                            currentName,
                            currentLogo,
                            url,
                            finalGroup,
                            cleanHeaders,
                            drmScheme,
                            drmLicenseKey,
                            tvgId = currentTvgId,
                            epgUrl = globalEpgUrl,
                            status = currentStatus
                        ))
                        Log.d("M3uParser", "Added channel: $currentName (group: $finalGroup, headers: ${cleanHeaders.size})")
                        lastValidName = currentName
                        lastValidLogo = currentLogo
                        // Storing finalGroup means borrowed entries get the already normalized
                        // group, which normalizing again leaves unchanged.
                        lastValidGroup = finalGroup
                        lastValidTvgId = currentTvgId
                        lastValidTvgName = currentTvgName
                        
                        if (consecutiveUrlCount == 0) consecutiveUrlCount = 1

                        // Reset
                        currentName = ""
                        // Clearing everything, headers and DRM keys included, confines option
                        // lines to the single stream line that follows them.
                        currentLogo = ""
                        currentGroup = ""
                        currentTvgId = ""
                        currentTvgName = ""
                        currentStatus = ""
                        currentHeaders = mutableMapOf()
                        currentDrmKeys = mutableListOf()
                    }
                }
            }
            else if (line!!.startsWith("#EXTVLCOPT:", true)) {
                // Option names are matched on the lowercase copy while values come from optString,
                // so their case is kept; the value is the text after the first '='.
                val optString = line!!.substringAfter(":").trim()
                val lowerOpt = optString.lowercase(Locale.getDefault())
                
                 when {
                    lowerOpt.startsWith("http-referrer=") || lowerOpt.startsWith("http-referer=") -> {
                         currentHeaders["Referer"] = optString.substringAfter("=").trim()
                    }
                    lowerOpt.startsWith("http-origin=") -> {
                         currentHeaders["Origin"] = optString.substringAfter("=").trim()
                    }
                    lowerOpt.startsWith("http-user-agent=") || lowerOpt.startsWith("http-useragent=") -> {
                         currentHeaders["User-Agent"] = optString.substringAfter("=").trim()
                    }
                    lowerOpt.startsWith("http-cookie=") -> {
                         currentHeaders["Cookie"] = optString.substringAfter("=").trim()
                    }
                    lowerOpt.startsWith("http-authorization=") || lowerOpt.startsWith("http-auth=") -> {
                         currentHeaders["Authorization"] = optString.substringAfter("=").trim()
                    }
                    lowerOpt.startsWith("http-header=") || lowerOpt.startsWith("http-headers=") -> {
                         val headerVal = optString.substringAfter("=").trim()
                         // Support "Key: Value" or "Key=Value" formats
                         val parts = headerVal.split(":", "=", limit = 2)
                         if (parts.size == 2) {
                             currentHeaders[parts[0].trim()] = parts[1].trim()
                         }
                    }
                    lowerOpt.startsWith("http-icy-metadata=") -> {
                         // Only the exact value "1" adds the Icy-MetaData header.
                         if (optString.substringAfter("=").trim() == "1") {
                             currentHeaders["Icy-MetaData"] = "1"
                         }
                    }
                }
            }
            else if (line!!.startsWith("#KODIPROP:", true)) {
                val optString = line!!.substringAfter(":").trim()
                val lowerOpt = optString.lowercase(Locale.getDefault())

                    when {
                        // widevine or clearkey substrings normalize the scheme, "mpd" records a
                        // manifest hint under _manifest_type, and any other value is stored raw as
                        // the scheme.
                        lowerOpt.startsWith("inputstream.adaptive.license_type=") -> {
                            val type = optString.substringAfter("=").trim()
                            val typeLower = type.lowercase(Locale.getDefault())
                            if (typeLower.contains("widevine")) {
                                currentHeaders["drm_scheme"] = "widevine"
                            } else if (typeLower.contains("clearkey")) {
                                currentHeaders["drm_scheme"] = "clearkey"
                            } else if (typeLower == "mpd") {
                                currentHeaders["_manifest_type"] = "mpd"
                            } else {
                                currentHeaders["drm_scheme"] = type
                            }
                        }
                        lowerOpt.startsWith("inputstream.adaptive.license_key=") || lowerOpt.startsWith("inputstream.adaptive.decryption_key=") -> {
                            val fullKey = optString.substringAfter("=").trim()
                            // A value with '|' carries properties after it, e.g.
                            // "kid:key|drmScheme=clearkey" collects the pair and stores drmScheme,
                            // which is read when the stream line arrives. The literal "0:0" is
                            // never collected.
                            if (fullKey.contains("|")) {
                                val split = fullKey.split("|", limit = 2)
                                val kidKey = split[0].trim()
                                if (kidKey != "0:0") currentDrmKeys.add(kidKey)
                                
                                val props = split[1]
                                props.split("&").forEach { pair ->
                                    val kv = pair.split("=", limit = 2)
                                    if (kv.size == 2) {
                                        currentHeaders[kv[0].trim()] = kv[1].trim()
                                    }
                                }
                            } else {
                                // A value without '|', such as a license address, is collected the
                                // same way and becomes the license key when the stream line
                                // arrives.
                                val kidKey = fullKey.trim()
                                if (kidKey != "0:0") currentDrmKeys.add(kidKey)
                            }
                        }
                        lowerOpt.startsWith("inputstream.adaptive.manifest_headers=") ||
                        lowerOpt.startsWith("inputstream.adaptive.stream_headers=") ||
                        lowerOpt.startsWith("inputstream.adaptive.license_headers=") -> {
                             // All three header properties merge into the same map with keys as
                             // written, e.g. "User-Agent=X&Referer=Y" adds two headers; values are
                             // not URL-decoded here.
                             val headersStr = optString.substringAfter("=").trim()
                             headersStr.split("&").forEach { pair ->
                                 val kv = pair.split("=", limit = 2)
                                 if (kv.size == 2) {
                                     currentHeaders[kv[0].trim()] = kv[1].trim()
                                 }
                             }
                        }
                    }
            }
            else if (line!!.startsWith("#EXTHTTP:", true)) {
                try {
                    val jsonStr = line!!.substringAfter(":").trim()
                    // The rest of the line must be a single JSON object, e.g. {"User-Agent":"X"};
                    // malformed JSON is logged and adds nothing.
                    val headerJson = JSONObject(jsonStr)
                    val keys = headerJson.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        val value = headerJson.optString(key)
                        // Values whose string form is empty are skipped, so they never blank out a
                        // header set earlier.
                        if (value.isNotEmpty()) {
                            val normalizedKey = when (key.lowercase(Locale.getDefault())) {
                                "user-agent" -> "User-Agent"
                                "referer" -> "Referer"
                                "origin" -> "Origin"
                                "cookie" -> "Cookie"
                                "authorization" -> "Authorization"
                                else -> key
                            }
                            currentHeaders[normalizedKey] = value
                        }
                    }
                } catch (e: Exception) {
                    Log.e("M3uParser", "Error parsing EXTHTTP JSON", e)
                }
            }
            else if (line!!.startsWith("#EXTM3U", true)) {
                // Repaired "# EXTM3U" headers also carry the EPG URL
                var epgUrlAttr = extractAttribute(line!!, "x-tvg-url")
                if (epgUrlAttr.isEmpty()) epgUrlAttr = extractAttribute(line!!, "url-tvg")
                if (epgUrlAttr.isEmpty()) epgUrlAttr = extractAttribute(line!!, "tvg-url")
                if (epgUrlAttr.isEmpty()) epgUrlAttr = extractAttribute(line!!, "epg-url")

                // A header without any EPG attribute leaves a previously found address in place.
                if (epgUrlAttr.isNotEmpty()) {
                    globalEpgUrl = epgUrlAttr
                }
            }
        }
        Log.d("M3uParser", "Parsing complete. Total channels parsed: ${channels.size}")
        return channels
    }
    
    /**
     * E.g. ".../live/news_hd-1.m3u8?t=5" gives "news hd 1". A trailing slash or no slash at all
     * gives "Unknown Channel", and a segment such as ".ts" gives an empty name, which the caller
     * also replaces with "Unknown Channel".
     */
    private fun inferNameFromUrl(url: String): String {
        try {
            val urlWithoutQuery = url.substringBefore('?')
            val lastSlash = urlWithoutQuery.lastIndexOf('/')
            if (lastSlash != -1 && lastSlash < urlWithoutQuery.length - 1) {
                var name = urlWithoutQuery.substring(lastSlash + 1)
                val dotIndex = name.lastIndexOf('.')
                if (dotIndex != -1) {
                    name = name.substring(0, dotIndex)
                }
                return name.replace('_', ' ').replace('-', ' ')
            }
        } catch (e: Exception) {
            // Ignore
        }
        return "Unknown Channel"
    }

    private fun extractAttribute(line: String, attribute: String): String {
        // Robust regex match for double quotes, single quotes, or unquoted attributes
        val regex = Regex("$attribute\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"]+))", RegexOption.IGNORE_CASE)
        return regex.find(line)?.let {
            // Unmatched groups hold empty strings, so the first non-empty alternative is returned,
            // and an empty quoted value gives "".
            it.groupValues.getOrNull(1)?.takeIf { v -> v.isNotEmpty() } 
            ?: it.groupValues.getOrNull(2)?.takeIf { v -> v.isNotEmpty() }
            ?: it.groupValues.getOrNull(3)?.takeIf { v -> v.isNotEmpty() }
            ?: ""
        } ?: ""
    }
    
    /**
     * Returns the raw, still-encoded value of the first exact key match after the first '?', e.g.
     * "p?id=1&name=A%20B" gives "A%20B"; the caller decodes it.
     */
    private fun extractQueryParam(url: String, param: String): String {
        try {
            val queryStart = url.indexOf('?')
            if (queryStart == -1) return ""
            
            val queryString = url.substring(queryStart + 1)
            val params = queryString.split('&')
            
            for (p in params) {
                val eqIndex = p.indexOf('=')
                if (eqIndex != -1) {
                    val key = p.substring(0, eqIndex)
                    if (key == param) {
                        return p.substring(eqIndex + 1)
                    }
                }
            }
        } catch (e: Exception) {
            // Ignore
        }
        return ""
    }
}
