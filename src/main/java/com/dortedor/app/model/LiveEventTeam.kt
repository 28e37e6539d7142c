/*
 * One team's name and logo from JSON, each defaulting to an empty string.
 */
package com.dortedor.app.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class LiveEventTeam(
    @SerializedName("name")
    val name: String = "",
    @SerializedName("logo")
    val logo: String = ""
) : Serializable
