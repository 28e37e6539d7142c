/*
 * Downloads an XMLTV program guide over HTTP, unpacks it if it is gzip, and parses it into
 * in-memory program lists per channel id so callers can ask for the program airing now, the next
 * one, or a few upcoming ones. preloadEpg starts a load in the background. Each lookup method
 * either polls every 200 ms until a running load ends or, if none is running and nothing is
 * loaded, runs the load itself. loadEpg claims the loading flag under the object lock and streams
 * the body into parseXmlTv, which fills epgCache keyed by programme channel and channelNameIdMap
 * from display names to channel ids.
 */
package com.dortedor.app.utils

import android.util.Log
import java.io.InputStream
import java.io.PushbackInputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

object EpgParser {
    private const val TAG = "EpgParser"
    /**
     * One client is reused by every load.
     */
    private val client = OkHttpClient()
    
    // Cache structure
    // Filled by the loading thread while the main thread may clear it, hence concurrent maps, and
    // the flags change only under this object's lock.
    private val epgCache = java.util.concurrent.ConcurrentHashMap<String, MutableList<EpgProgram>>()
    /**
     * Set true only at the end of loadEpg, when the guide URL did not change meanwhile; reset by
     * clearEpgCache.
     */
    @Volatile private var isEpgLoaded = false
    /**
     * Set inside loadEpg's locked block and cleared in its finally, so the lookups' polling loops
     * end on success and on failure alike.
     */
    @Volatile private var isLoadingEpg = false
    /**
     * URL of the guide loaded or being loaded; preloadEpg compares against it, and loadEpg
     * rechecks it after parsing.
     */
    private var currentEpgUrl: String? = null
    /**
     * Keys are trimmed, lowercased display names stored twice, with and without spaces ("News 24"
     * gives "news 24" and "news24"); values are channel ids.
     */
    private val channelNameIdMap = java.util.concurrent.ConcurrentHashMap<String, String>()

    @Synchronized
    fun clearEpgCache() {
        // isLoadingEpg is left alone, so a running load continues; when it finishes it sees
        // currentEpgUrl changed and clears again.
        epgCache.clear()
        channelNameIdMap.clear()
        isEpgLoaded = false
        currentEpgUrl = null
    }

    @Synchronized
    fun preloadEpg(url: String) {
        // An empty URL is ignored and leaves any loaded guide in place.
        if (url.isEmpty()) return
        // On the first call currentEpgUrl is null, so this clears the still-empty maps; a new URL
        // drops the old guide and its loaded flag so a load can start below.
        if (url != currentEpgUrl) {
            clearEpgCache()
        }
        // isLoadingEpg is only set once loadEpg runs, so a second launch racing in before then is
        // stopped by loadEpg's own check under the same lock.
        if (!isEpgLoaded && !isLoadingEpg) {
            // GlobalScope ties the load to no caller's lifecycle; nothing waits for it here.
            kotlinx.coroutines.GlobalScope.launch(Dispatchers.IO) {
                loadEpg(url)
            }
        }
    }

    /**
     * Returns the program airing now, matching tvgId exactly; epgUrl is used only when no load has
     * happened or is running.
     */
    suspend fun getEpgForChannel(tvgId: String, epgUrl: String): EpgProgram? {
        if (!isEpgLoaded) {
            if (isLoadingEpg) {
                // Wait for loading to finish
                while (isLoadingEpg) {
                     kotlinx.coroutines.delay(200)
                }
                if (!isEpgLoaded) return null
            } else {
                 loadEpg(epgUrl)
            }
        }
        
        // Find program
        val now = Date()
        // Exact key only; the fuzzy matching lives in getUpcomingProgramsForChannel.
        val programs = epgCache[tvgId] ?: return null
        // Both bounds are strict, so a program starting at this very millisecond is not matched;
        // ties go to the first in document order.
        return programs.find { now.after(it.start) && now.before(it.end) }
    }

    suspend fun getNextEpgForChannel(tvgId: String, epgUrl: String): EpgProgram? {
        if (!isEpgLoaded) {
            if (isLoadingEpg) {
                while (isLoadingEpg) {
                     kotlinx.coroutines.delay(200)
                }
                if (!isEpgLoaded) return null
            } else {
                 loadEpg(epgUrl)
            }
        }
        
        val now = Date()
        val programs = epgCache[tvgId] ?: return null
        // First program in document order that starts after now, which is the earliest one only if
        // the feed lists that channel in time order.
        return programs.find { it.start.after(now) }
    }

    suspend fun getUpcomingProgramsForChannel(tvgId: String, epgUrl: String, limit: Int = 3): List<EpgProgram> {
        if (!isEpgLoaded) {
            if (isLoadingEpg) {
                while (isLoadingEpg) {
                     kotlinx.coroutines.delay(200)
                }
                if (!isEpgLoaded) return emptyList()
            } else {
                 loadEpg(epgUrl)
            }
        }
        
        val now = Date()
        
        // Try exact match first
        var programs = epgCache[tvgId]
        
        // If not found, try fuzzy match by ID
        if (programs == null) {
            // Example: " News 24 " becomes "news 24" and "news24".
            val cleanId = tvgId.lowercase().trim()
            val cleanIdNoSpaces = cleanId.replace(" ", "")
            
            // 1. Try variations in the cache itself
            val foundKey = epgCache.keys.find { 
                // Step 1 compares channel ids ignoring case and spaces.
                it.lowercase() == cleanId || 
                it.lowercase().replace(" ", "") == cleanIdNoSpaces
            }
            if (foundKey != null) {
                programs = epgCache[foundKey]
            }
            
            if (programs == null) {
                // 2. Try lookup in our robust map
                val mappedId = channelNameIdMap[cleanId] ?: channelNameIdMap[cleanIdNoSpaces]
                if (mappedId != null) {
                    programs = epgCache[mappedId]
                }
            }

            if (programs == null) {
                 // 3. Scan map for fuzzy match
                 val bestMatchKey = channelNameIdMap.keys.find { 
                     val keyClean = it.replace(" ", "")
                     keyClean.contains(cleanIdNoSpaces) || cleanIdNoSpaces.contains(keyClean)
                 }
                 
                 if (bestMatchKey != null) {
                     val mappedId = channelNameIdMap[bestMatchKey]
                     if (mappedId != null) programs = epgCache[mappedId]
                 }
            }
            
            // 4. Last ditch: scan cache keys for fuzzy match
            if (programs == null) {
                val fuzzyKey = epgCache.keys.find { 
                    val keyClean = it.lowercase().replace(" ", "")
                    keyClean.contains(cleanIdNoSpaces) || cleanIdNoSpaces.contains(keyClean)
                }
                if (fuzzyKey != null) {
                    programs = epgCache[fuzzyKey]
                }
            }
        }
        
        if (programs == null) return emptyList()
        
        // Keeps programs that have not ended, so the one on air now is included.
        val upcoming = programs.filter { it.end.after(now) }
        // When everything has ended, the last limit entries are returned instead of nothing, e.g.
        // a stale guide still shows its final three items.
        if (upcoming.isEmpty() && programs.isNotEmpty()) {
            return programs.takeLast(limit)
        }
        return upcoming.take(limit)
    }

    private suspend fun loadEpg(url: String) {
        withContext(Dispatchers.IO) {
            synchronized(this@EpgParser) {
                // Returning here leaves the flags and currentEpgUrl as another load set them.
                if (url.isEmpty() || isLoadingEpg) return@withContext
                isLoadingEpg = true
                // Recorded before download so the check after parsing can tell if the cache was
                // cleared or switched meanwhile.
                currentEpgUrl = url
            }
            Log.d(TAG, "Downloading EPG from $url")
            
            try {
                val request = Request.Builder()
                    .url(url)
                    .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
                    .header("Accept", "*/*")
                    .build()

                // Blocking call, run on the IO dispatcher by withContext.
                val response = client.newCall(request).execute()
                
                if (!response.isSuccessful) {
                    Log.e(TAG, "Failed to download EPG: ${response.code}")
                    response.close()
                    return@withContext
                }
                
                // A null body returns with isEpgLoaded still false; finally still clears the
                // loading flag.
                val body = response.body ?: return@withContext
                val inputStream = body.byteStream()
                // The two-byte pushback buffer lets the peeked signature be put back so the parser
                // sees the whole stream.
                val pushbackStream = PushbackInputStream(inputStream, 2)
                
                // GZIP check
                val signature = ByteArray(2)
                // read may return fewer than two bytes, or -1 on an empty body, in which case
                // nothing is unread.
                val len = pushbackStream.read(signature)
                if (len > 0) pushbackStream.unread(signature, 0, len)
                
                // 0x1f 0x8b is the gzip magic number; the choice rests on the bytes, not on any
                // response header.
                val finalStream = if (len == 2 && signature[0].toInt() == 0x1f && signature[1] == 0x8b.toByte()) {
                    GZIPInputStream(pushbackStream)
                } else {
                    pushbackStream
                }
                
                // use closes the outer stream, which closes the response body stream under it.
                finalStream.use { parseXmlTv(it) }
                // The cache is marked loaded whenever parseXmlTv returns, even if it logged a
                // parse error partway, so whatever was parsed up to that point is kept. A guide
                // cleared or replaced while it loaded is dropped instead, not marked loaded.
                synchronized(this@EpgParser) { if (currentEpgUrl == url) isEpgLoaded = true else clearEpgCache() }
                Log.d(TAG, "EPG parsing complete. Cached channels: ${epgCache.keys.size}")
                
            } catch (e: Exception) {
                Log.e(TAG, "Error loading EPG", e)
            } finally {
                // Runs on every path, including the early returns inside try.
                isLoadingEpg = false
            }
        }
    }

    /**
     * Runs one pull-parser pass: a programme start tag resets the accumulated fields, child
     * elements overwrite them, and the matching end tag turns them into an EpgProgram. A channel
     * element records its id so that following display-name elements can be mapped to it.
     */
    private fun parseXmlTv(inputStream: InputStream) {
        try {
            val factory = org.xmlpull.v1.XmlPullParserFactory.newInstance()
            val parser = factory.newPullParser()
            parser.setInput(inputStream, null)  // null encoding - let parser auto-detect from XML declaration
            
            var eventType = parser.eventType
            var currentProgramChannel = ""
            var startStr = ""
            var stopStr = ""
            var title = ""
            var subtitle = ""
            var desc = ""
            var icon = ""
            var currentChannelNodeId = ""

            
            // Date formats
            val formatTz = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.ENGLISH)
            val formatNoTz = SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH)
            
            while (eventType != org.xmlpull.v1.XmlPullParser.END_DOCUMENT) {
                when (eventType) {
                    org.xmlpull.v1.XmlPullParser.START_TAG -> {
                        val name = parser.name
                        if (name.equals("programme", ignoreCase = true)) {
                            currentProgramChannel = parser.getAttributeValue(null, "channel") ?: ""
                            startStr = parser.getAttributeValue(null, "start") ?: ""
                            stopStr = parser.getAttributeValue(null, "stop") ?: ""
                            title = ""
                            subtitle = ""
                            desc = ""
                            icon = ""
                        } else if (name.equals("title", ignoreCase = true)) {
                            // nextText reads the element's text and leaves the parser on its end
                            // tag; a repeated title overwrites the earlier one.
                            title = parser.nextText()
                        } else if (name.equals("sub-title", ignoreCase = true)) {
                            subtitle = parser.nextText()
                        } else if (name.equals("desc", ignoreCase = true)) {
                            desc = parser.nextText()
                        } else if (name.equals("icon", ignoreCase = true)) {
                            // An icon without src keeps any icon already seen for this programme.
                            val src = parser.getAttributeValue(null, "src")
                            if (!src.isNullOrEmpty()) {
                                icon = src
                            }
                        } else if (name.equals("channel", ignoreCase = true)) {
                            // The id stays set until the next channel element; the channel end tag
                            // does not reset it.
                            currentChannelNodeId = parser.getAttributeValue(null, "id") ?: ""
                        } else if (name.equals("display-name", ignoreCase = true)) {
                            if (currentChannelNodeId.isNotEmpty()) {
                                // nextText might fail if there are child tags, but usually display-name is simple text
                                val dispName = parser.nextText()
                                // Both forms are stored so lookups match with or without spaces.
                                channelNameIdMap[dispName.trim().lowercase()] = currentChannelNodeId
                                channelNameIdMap[dispName.trim().lowercase().replace(" ", "")] = currentChannelNodeId
                            }
                        }
                    }
                    org.xmlpull.v1.XmlPullParser.END_TAG -> {
                        if (parser.name.equals("programme", ignoreCase = true)) {
                            try {
                                // A programme missing either date, or with one that fails to
                                // parse, is dropped without logging.
                                val startDate = parseDate(startStr, formatTz, formatNoTz)
                                val stopDate = parseDate(stopStr, formatTz, formatNoTz)
                                if (startDate != null && stopDate != null) {
                                    // Logic to pick the best title
                                    var finalTitle = title.trim()
                                    val finalSubtitle = subtitle.trim()

                                    // Example: title "Film" with sub-title "Night Train" becomes
                                    // "Night Train"; with an empty sub-title it stays "Film".
                                    if (finalTitle.isEmpty() || finalTitle.equals("Movie", ignoreCase = true) || finalTitle.equals("Film", ignoreCase = true)) {
                                        if (finalSubtitle.isNotEmpty()) {
                                            finalTitle = finalSubtitle
                                        }
                                    }

                                    val program = EpgProgram(
                                        title = finalTitle,
                                        description = desc,
                                        start = startDate,
                                        end = stopDate,
                                        channelId = currentProgramChannel,
                                        poster = icon
                                    )

                                    // Programs are appended in document order; a programme with no
                                    // channel attribute is filed under the empty key.
                                    val list = epgCache.getOrDefault(currentProgramChannel, ArrayList())
                                    list.add(program)
                                    epgCache[currentProgramChannel] = list
                                }
                            } catch (e: Exception) {
                                // Ignore malformed entries
                            }
                        }
                    }
                }
                eventType = parser.next()
            }
        } catch (e: Exception) {
            // An error here stops the whole parse, but entries already added stay in the cache.
            Log.e(TAG, "Error parsing XMLTV", e)
        }
    }
    
    private fun parseDate(dateStr: String, formatTz: SimpleDateFormat, formatNoTz: SimpleDateFormat): Date? {
        if (dateStr.isEmpty()) return null
        
        try {
            // Parsing starts at the beginning of the string; the pattern needs the zone offset
            // after a space.
            return formatTz.parse(dateStr)
        } catch (e: Exception) {
            // Fall back to the first 14 digits without a timezone
            try {
                // The fallback reads the first 14 digits in the formatter's default time zone;
                // shorter strings give null.
                if (dateStr.length >= 14) {
                    return formatNoTz.parse(dateStr.substring(0, 14))
                }
            } catch (e2: Exception) {}
        }
        return null
    }
}
