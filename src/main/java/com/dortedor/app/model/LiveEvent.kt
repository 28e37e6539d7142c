/*
 * Maps one sports event from JSON through Gson's serialized names, nesting teams as LiveEventTeam
 * objects and keeping stream URLs as a string map.
 */
package com.dortedor.app.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class LiveEvent(
    @SerializedName("title")
    val title: String = "",

    @SerializedName("tournament")
    val tournament: String = "",

    @SerializedName("language")
    val language: String = "",

    @SerializedName("status")
    val status: String = "",

    @SerializedName("logo")
    val logo: String = "",

    @SerializedName("broadcast_logo")
    val broadcastLogo: String = "",

    @SerializedName("SPORT_BY_IMAGE")
    val sportByImage: String = "",

    @SerializedName("landscape_thumb")
    val landscapeThumb: String = "",

    @SerializedName("Category")
    val category: String = "",

    @SerializedName("startTime")
    val startTime: String = "",

    @SerializedName("teams")
    val teams: List<LiveEventTeam> = emptyList(),

    @SerializedName("streaming_url")
    val streamingUrls: Map<String, String> = emptyMap()
) : Serializable
{
    // Case-insensitive, so "live" also matches; any other status, including empty, gives false.
    // With no backing field, this is left out of Gson output.
    val isLive: Boolean get() = status.equals("LIVE", ignoreCase = true)
    // Either spelling counts as upcoming; one status can't match both this and isLive.
    val isUpcoming: Boolean get() = status.equals("UPCOMING", ignoreCase = true) || 
                                     status.equals("NOT_STARTED", ignoreCase = true)
}
