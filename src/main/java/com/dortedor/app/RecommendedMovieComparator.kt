/*
 * Orders recommendation candidates by relevance to the current title, scoring one point for a
 * case-insensitive type match and two per genre shared with currentGenres.
 */
package com.dortedor.app

import com.dortedor.app.model.Movie

class RecommendedMovieComparator(private val currentType: String, private val currentGenres: List<String>) : Comparator<Movie> {
    override fun compare(a: Movie, b: Movie): Int {
        // Example: same type plus two shared genres scores 1 + 4 = 5, ahead of another type with
        // two shared genres at 4; genre matching is exact and case-sensitive.
        val sb = (if (b.type.equals(currentType, true)) 1 else 0) + b.genre.count { it in currentGenres } * 2
        val sa = (if (a.type.equals(currentType, true)) 1 else 0) + a.genre.count { it in currentGenres } * 2
        // Higher score first
        return sb.compareTo(sa)
    }
}
