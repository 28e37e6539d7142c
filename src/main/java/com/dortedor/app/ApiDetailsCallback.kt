/*
 * Handles the asynchronous response to a movie details request and decides how the detail screen
 * lists streams. A successful body is parsed with Gson into a Movie. The result then goes to one
 * of three renderers: the series view when episodes exist, the episode renderer fed with one
 * pseudo-episode per server when watchNow has servers, or otherwise the legacy stream list built
 * from the refreshed URL maps. Network failure, an empty body or unparsable JSON each fall back to
 * the legacy list with whatever the shared maps and sortedKeys already hold. All view work is
 * posted through runOnUiThread, and the maps, key set and sortedKeys are mutated in place so the
 * activity's own references see the new contents.
 */
package com.dortedor.app

import android.graphics.Typeface
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.dortedor.app.model.Movie
import java.io.IOException
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * The views and collections come from the activity; sortedKeys is an ObjectRef so a newly sorted
 * list assigned here replaces the one the caller reads.
 */
class ApiDetailsCallback(
    private val activity: MovieDetailActivity,
    private val sortedKeys: Ref.ObjectRef<List<String>>,
    private val rvSeasons: RecyclerView,
    private val optionsContainer: LinearLayout,
    private val watchUrls: HashMap<String, String>,
    private val webUrls: HashMap<String, String>,
    private val premiumFont: Typeface,
    private val movieBackdropPath: String,
    private val rawMetadata: String,
    private val backBtn: ImageView,
    private val movieTitle: String,
    private val allKeys: MutableSet<String>,
    private val rvChunks: RecyclerView
) : Callback {
    /**
     * Besides the toast, the screen is still populated from the previously known stream keys
     * rather than left empty.
     */
    override fun onFailure(call: Call, e: IOException) {
        activity.runOnUiThread {
            Toast.makeText(activity, "Failed to load details", Toast.LENGTH_SHORT).show()
            activity.setupLegacyStreams(sortedKeys.element, rvSeasons, optionsContainer, activity, watchUrls, webUrls, premiumFont, movieBackdropPath, rawMetadata, backBtn, movieTitle)
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // string() reads the entire body into memory; a null body takes the fallback in the final
        // else branch.
        val responseBody = response.body?.string()
        if (responseBody != null) {
            // Malformed JSON becomes null so it takes the same legacy fallback as a missing body.
            val fullData = try { Gson().fromJson(responseBody, Movie::class.java) } catch (e: Exception) { null }
            if (fullData != null) {
                try {
                    activity.runOnUiThread {
                        activity.updateDynamicUI(fullData)
                        // Branch order sets precedence: real episodes win over watchNow servers,
                        // which win over the flat URL maps.
                        if (fullData.episodes.isNotEmpty()) {
                            activity.setupSeries(rvSeasons, rvChunks, optionsContainer, activity, premiumFont, movieBackdropPath, rawMetadata, backBtn, movieTitle, fullData.episodes)
                        } else if (fullData.watchNow != null && !fullData.watchNow.servers.isNullOrEmpty()) {
                            // Each server key becomes one episode, e.g. servers {"S1": links}
                            // yields an episode named "S1" whose qualities are those links, so the
                            // episode renderer is reused for a single title.
                            val dummyEpisodes = fullData.watchNow.servers.map { (key, serverLinks) ->
                                // Stream URL for this server key, empty if there is none
                                val streamUrl = fullData.watchNowUrls[key] ?: ""
                                Movie.MovieEpisode(key, streamingurl = streamUrl, qualities = serverLinks)
                            }
                            activity.renderSeriesEpisodes(optionsContainer, activity, premiumFont, movieBackdropPath, rawMetadata, backBtn, movieTitle, dummyEpisodes)
                        } else {
                            // Contents are replaced rather than the maps reassigned, because the
                            // activity holds these same map instances.
                            watchUrls.clear()
                            watchUrls.putAll(fullData.watchNowUrls)
                            webUrls.clear()
                            webUrls.putAll(fullData.webUrls)

                            // The set holds each key once even when both maps contain it.
                            allKeys.clear()
                            allKeys.addAll(watchUrls.keys)
                            allKeys.addAll(webUrls.keys)

                            // Sorts by resolution descending, then by key ascending; if
                            // extractResolution gave 1080, 720, 720 for "1080p A", "720p B", "720p
                            // A", the order is "1080p A", "720p A", "720p B".
                            sortedKeys.element = allKeys.toList().sortedWith(Comparator { k1, k2 ->
                                val r1 = activity.extractResolution(k1)
                                val r2 = activity.extractResolution(k2)
                                if (r1 != r2) r2.compareTo(r1) else k1.compareTo(k2)
                            })

                            activity.setupLegacyStreams(sortedKeys.element, rvSeasons, optionsContainer, activity, watchUrls, webUrls, premiumFont, movieBackdropPath, rawMetadata, backBtn, movieTitle)
                        }
                    }
                } catch (e: Exception) {
                    // An exception raised while posting to the UI thread also ends in the legacy
                    // list.
                    activity.runOnUiThread {
                        activity.setupLegacyStreams(sortedKeys.element, rvSeasons, optionsContainer, activity, watchUrls, webUrls, premiumFont, movieBackdropPath, rawMetadata, backBtn, movieTitle)
                    }
                }
            } else {
                activity.runOnUiThread {
                    activity.setupLegacyStreams(sortedKeys.element, rvSeasons, optionsContainer, activity, watchUrls, webUrls, premiumFont, movieBackdropPath, rawMetadata, backBtn, movieTitle)
                }
            }
        } else {
            activity.runOnUiThread {
                activity.setupLegacyStreams(sortedKeys.element, rvSeasons, optionsContainer, activity, watchUrls, webUrls, premiumFont, movieBackdropPath, rawMetadata, backBtn, movieTitle)
            }
        }
    }
}
