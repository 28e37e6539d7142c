/*
 * Holds one episode's details as strings that default to empty, so it can be built with no
 * arguments.
 */
package com.dortedor.app.model

import java.io.Serializable

/**
 * Season, episode number and duration are strings, so they must be parsed before sorting or
 * arithmetic.
 */
data class Episode(
    val episodeCode: String = "",
    val episodeName: String = "",
    val episodeBanner: String = "",
    val episodeUrl: String = "",
    val updateDate: String = "",
    val seasonNumber: String = "",
    val episodeNumber: String = "",
    val duration: String = "",
    val episodeDescription: String = ""
) : Serializable
