package com.dortedor.app

import android.util.Log
import com.dortedor.app.utils.M3uParser
import com.dortedor.app.utils.NetworkClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.CacheControl
import okhttp3.Request

/**
 * Downloads the playlist (M3U, JSON or HTML-wrapped) and parses it with M3uParser. The result goes
 * to applyFetchedChannels; an unsuccessful response ends in fetchCompleteUi and an error in
 * fetchFailureUi. Runs on IO; every UI step switches to the main dispatcher.
 *
 * @param url Playlist URL
 * @param activity Host activity for UI
 * @param isAutoUpdate Whether this was an automatic refresh
 */
internal suspend fun fetchChannelsTask(url: String, activity: TvProChannelListActivity, isAutoUpdate: Boolean) {
    try {
        val request = Request.Builder().url(url).cacheControl(CacheControl.FORCE_NETWORK).build()
        NetworkClient.get().newCall(request).execute().use { response ->
            if (response.isSuccessful) {
                val parsedChannels = response.body?.byteStream()?.let { M3uParser.parse(it) } ?: emptyList()
                withContext(Dispatchers.Main) { applyFetchedChannels(activity, parsedChannels, isAutoUpdate) }
            } else {
                Log.w("TvProChannel", "Playlist request failed: HTTP ${response.code}")
                withContext(Dispatchers.Main) { fetchCompleteUi(activity, isAutoUpdate) }
            }
        }
    } catch (e: Exception) {
        Log.e("TvProChannel", "Error fetching channels", e)
        withContext(Dispatchers.Main) { fetchFailureUi(activity, isAutoUpdate) }
    }
}
