/*
 * Wraps the src string of a team flag, read by Gson.
 */
package com.dortedor.app.model

import com.google.gson.annotations.SerializedName

data class LiveTeamFlag(
    @SerializedName("src")
    val src: String = ""
)
