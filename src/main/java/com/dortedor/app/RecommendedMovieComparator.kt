package com.dortedor.app

import com.dortedor.app.model.Movie

class RecommendedMovieComparator<T>(private val currentType: String, private val currentGenres: List<String>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Score is 1 for a case-insensitive type match plus 2 per shared genre, so one genre
        // outweighs type.
        val sb = (if ((b as Movie).type.equals(currentType, true)) 1 else 0) + b.genre.count { it in currentGenres } * 2
        val sa = (if ((a as Movie).type.equals(currentType, true)) 1 else 0) + a.genre.count { it in currentGenres } * 2
        // Higher score first
        return sb.compareTo(sa)
    }
}
