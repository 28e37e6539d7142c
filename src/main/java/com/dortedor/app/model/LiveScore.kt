/*
 * Holds a live score's point total, read by Gson from "points".
 */
package com.dortedor.app.model

import com.google.gson.annotations.SerializedName

/**
 * Points default to zero when no value is given.
 */
data class LiveScore(
    @SerializedName("points") val points: Int = 0
)
