/*
 * Movie holds one title's data as read from Firebase, with a default on every property so Firebase
 * can build it without arguments. Episodes and watch-now servers are nested in their own
 * Serializable classes so the whole object can be serialized.
 */
package com.dortedor.app.model

import com.google.firebase.database.IgnoreExtraProperties
import java.io.Serializable

/**
 * Database keys with no matching property are skipped instead of producing warnings.
 */
@IgnoreExtraProperties
data class Movie(
    val id: String = "",
    val title: String = "",
    val metadata: String = "",
    val rating: Double = 0.0,
    val poster: String = "",
    
    val watchNowUrls: Map<String, String> = emptyMap(),
    val webUrls: Map<String, String> = emptyMap(),
    val releasedate: String = "",
    val year: Int = 0,
    val genre: List<String> = emptyList(),
    val language: String = "",
    val description: String = "",
    val releaseott: String = "",
    val releaseottlogo: String = "",
    val type: String = "",         val title_logo: String = "",
        val backdrop_path: String = "",    val watchNow: WatchNowData? = null,
    val episodes: List<MovieEpisode> = emptyList()
) : Serializable {

    /**
     * Always the poster; backdrop_path and title_logo are not used here.
     */
    val displayImage: String
        get() = poster

    /**
     * Episode and season numbers are strings, so sorting them compares text: "10" sorts before
     * "2".
     */
    data class MovieEpisode(
        val title: String = "",
        val banner: String = "",
        val episode_number: String = "",
        val season_number: String = "",
        val streamingurl: String = "", 
        val qualities: Map<String, String> = emptyMap()
    ) : Serializable
    /**
     * A two-level string map that stays empty when the database has no servers.
     */
    data class WatchNowData(
        val servers: Map<String, Map<String, String>> = emptyMap()
    ) : Serializable
}
