/*
 * Loads an optional category list and then a channel list from two URLs, parses the channel JSON
 * with M3uParser, and puts the result into the activity's channel list. The blocking OkHttp
 * execute() calls run on the dispatcher that invokes this suspend function. Only the UI updates
 * switch to Dispatchers.Main. On every outcome the spinner is hidden, refresh is stopped and the
 * list is shown again.
 */
package com.dortedor.app

import android.util.Log
import android.view.View
import android.widget.Toast
import com.dortedor.app.utils.M3uParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.CacheControl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray

/**
 * Fetch channels from Xtream API (JSON).
 */
suspend fun fetchXtreamChannels(
    activity: TvProChannelListActivity,
    catUrl: String,
    url: String,
    apiUrl: String,
    user: String,
    pass: String,
    type: String
) {
    try {
        val client = OkHttpClient()

        // Category names are optional; the map is only replaced once fully parsed.
        var catMap: Map<String, String> = emptyMap()
        try {
            // FORCE_NETWORK skips the HTTP cache, so a refresh reads the server's current
            // categories.
            val catRequest = Request.Builder().url(catUrl).cacheControl(CacheControl.FORCE_NETWORK).build()
            val catResponse = client.newCall(catRequest).execute()
            if (catResponse.isSuccessful) {
                // A missing body is read as an empty JSON array, which yields an empty map.
                val catBody = catResponse.body?.string() ?: "[]"
                val catArray = JSONArray(catBody)
                val tempMap = mutableMapOf<String, String>()
                for (i in 0 until catArray.length()) {
                    val obj = catArray.optJSONObject(i)
                    if (obj != null) {
                        val id = obj.optString("category_id")
                        val name = obj.optString("category_name")
                        // Entries with a blank id or name are dropped. For a duplicate id the
                        // later name wins, so two objects with category_id "5" keep the second
                        // name.
                        if (id.isNotEmpty() && name.isNotEmpty()) tempMap[id] = name
                    }
                }
                catMap = tempMap
            }
            catResponse.close()
        } catch (e: Exception) {
            // The channel fetch still runs and uses whatever catMap holds at this point.
            Log.e("TvProChannel", "Error fetching categories", e)
        }

        val request = Request.Builder().url(url).cacheControl(CacheControl.FORCE_NETWORK).build()
        val response = client.newCall(request).execute()
        if (response.isSuccessful) {
            val body = response.body?.string() ?: "[]"
            // Parsing happens before the switch to Main, so the UI thread only receives the
            // finished list.
            val newChannels = M3uParser.parseXtreamJson(body, apiUrl, user, pass, type, catMap)
            withContext(Dispatchers.Main) {
                activity.loadingIndicator.visibility = View.GONE
                activity.rvChannels.visibility = View.VISIBLE
                activity.swipeRefreshLayout.isRefreshing = false
                // The list is refilled in place before updateCategories and filterChannels("")
                // run, so both see the new contents.
                activity.channels.clear()
                activity.channels.addAll(newChannels)
                activity.updateCategories()
                activity.filterChannels("")

                if (activity.channels.isEmpty()) {
                    Toast.makeText(activity, "No channels found for this category.", Toast.LENGTH_SHORT).show()
                }
            }
        } else {
            // On a failed response the existing channels are kept; only the loading UI is reset.
            response.close()
            withContext(Dispatchers.Main) {
                activity.loadingIndicator.visibility = View.GONE
                activity.rvChannels.visibility = View.VISIBLE
                activity.swipeRefreshLayout.isRefreshing = false
                Toast.makeText(activity, "Failed to load from API", Toast.LENGTH_SHORT).show()
            }
        }
    } catch (e: Exception) {
        // Network errors (and a malformed URL) get the same spinner and refresh reset as a failed
        // response, and the list is shown again.
        withContext(Dispatchers.Main) {
            activity.loadingIndicator.visibility = View.GONE
            activity.rvChannels.visibility = View.VISIBLE
            activity.swipeRefreshLayout.isRefreshing = false
            Toast.makeText(activity, "Network error: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
}
