/*
 * Describes one show's details and its episodes as a serializable value; every field except the
 * episode list is plain text.
 */
package com.dortedor.app.model

import java.io.Serializable

/**
 * Every property has a default, so the class can be built with no arguments.
 */
data class TvShow(
    val name: String = "",
    val banner: String = "",
    val genre: String = "",
    val rating: String = "",
    val year: String = "",
    val ageRating: String = "",
    val streaming: String = "",
    val streamingLogo: String = "",
    val language: String = "",
    val ottReleaseDate: String = "",
    val description: String = "",
    val episodes: List<Episode> = emptyList()
) : Serializable
