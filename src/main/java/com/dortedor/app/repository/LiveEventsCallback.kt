/*
 * Handles the HTTP response for live matches at url. It parses the body into LiveEvent objects,
 * filters them, caches their JSON in prefs and posts them to MovieRepository._liveEvents. The body
 * may be a top-level array, an object that wraps an array under one of several keys, or a single
 * event object with a title. A network failure, an empty body, a parse exception, or an empty
 * result while nothing is shown all fall back to MovieRepository.loadLiveEventsFromCacheFallback.
 */
package com.dortedor.app.repository

import com.dortedor.app.model.LiveEvent
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class LiveEventsCallback(private val url: String) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        android.util.Log.e("MovieRepository", "Failed to load Live Matches OTT from $url", e)
        MovieRepository.loadLiveEventsFromCacheFallback()
    }

    override fun onResponse(call: Call, response: Response) {
        // A missing body is treated the same as an empty one. string() reads the whole body at
        // once.
        val json = response.body?.string() ?: ""
        android.util.Log.d("MovieRepository", "Live Matches OTT Status: ${response.code} from $url")
        
        if (json.isEmpty()) {
            android.util.Log.e("MovieRepository", "Empty response body from $url")
            MovieRepository.loadLiveEventsFromCacheFallback()
            return
        }

        try {
            val gson = com.google.gson.Gson()
            val element = com.google.gson.JsonParser.parseString(json)
            
            val rawEvents = mutableListOf<LiveEvent>()
            
            if (element.isJsonArray) {
                val type = UrlLiveEventListTypeToken().type
                val list: List<LiveEvent>? = gson.fromJson(element, type)
                if (!list.isNullOrEmpty()) rawEvents.addAll(list)
            } else if (element.isJsonObject) {
                val obj = element.asJsonObject
                // Try the known array keys in order
                val arrayElement = obj.get("Matches List") ?: obj.get("matches") ?: obj.get("data") ?: obj.get("events")
                
                // Only the first key present is examined. If it holds something other than an
                // array, the later keys are not tried and the title check below decides.
                if (arrayElement != null && arrayElement.isJsonArray) {
                    val type = UrlNestedLiveEventListTypeToken().type
                    val list: List<LiveEvent>? = gson.fromJson(arrayElement, type)
                    if (!list.isNullOrEmpty()) rawEvents.addAll(list)
                } else if (obj.has("title")) {
                    val single = gson.fromJson(element, LiveEvent::class.java)
                    if (single != null) rawEvents.add(single)
                }
            }

            // Events without a title, or whose status contains "finished" (any case), are dropped;
            // the log reports kept versus total.
            val events = rawEvents.filter { !it.title.isNullOrEmpty() && !(it.status ?: "").contains("finished", ignoreCase = true) }
            android.util.Log.d("MovieRepository", "Successfully parsed ${events.size} live events out of ${rawEvents.size} total")

            if (events.isNotEmpty()) {
                val newJson = gson.toJson(events)
                val cachedJson = MovieRepository.getPrefs().getString("cached_live_events", "")
                // Comparing serialized JSON means an unchanged list writes nothing and posts
                // nothing, so observers are not refreshed for identical data.
                if (newJson != cachedJson) {
                    MovieRepository.getPrefs().edit().putString("cached_live_events", newJson).apply()
                    MovieRepository._liveEvents.postValue(events)
                    android.util.Log.d("MovieRepository", "Live events updated in UI")
                } else {
                    android.util.Log.d("MovieRepository", "Live events unchanged, skipping UI refresh")
                }
            } else {
                // When this fetch kept no events but some are already shown, the shown ones stay
                // and the cache is not read.
                if (MovieRepository._liveEvents.value.isNullOrEmpty()) {
                    MovieRepository.loadLiveEventsFromCacheFallback()
                }
            }

        } catch (e: Exception) {
            android.util.Log.e("MovieRepository", "CRITICAL: Error parsing Live Matches OTT JSON from $url: ${e.message}", e)
            // Malformed JSON or a Gson type mismatch lands here and falls back to the cache.
            MovieRepository.loadLiveEventsFromCacheFallback()
        }
    }
}
