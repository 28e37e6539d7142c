/*
 * Holds an id, a title and its movies, all defaulting to empty.
 */
package com.dortedor.app.model

data class Category(
    val id: String = "",
    val title: String = "",
    val movies: List<Movie> = emptyList()
)
