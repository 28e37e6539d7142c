/*
 * Models one team entry read by Gson under the annotated JSON keys.
 */
package com.dortedor.app.model

import com.google.gson.annotations.SerializedName

/**
 * Flag and score stay null when their keys are absent.
 */
data class LiveTeam(
    @SerializedName("name")
    val name: String = "",
    @SerializedName("shortName")
    val shortName: String = "",
    @SerializedName("flag")
    val flag: LiveTeamFlag? = null,
    @SerializedName("footballScore")
    val footballScore: LiveScore? = null
)
