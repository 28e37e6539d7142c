/*
 * Hands the screens the LiveData held by MovieRepository, so every instance observes the same
 * shared streams, and nothing is loaded here. The values live in the repository, not in this
 * ViewModel.
 */
package com.dortedor.app.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.dortedor.app.model.Category
import com.dortedor.app.model.LiveEvent
import com.dortedor.app.model.Movie
import com.dortedor.app.model.OttApp
import com.dortedor.app.model.TvShow
import com.dortedor.app.repository.MovieRepository

/**
 * The screens' view of MovieRepository: its LiveData, unchanged.
 */
class MovieViewModel : ViewModel() {
    val banners: LiveData<List<Movie>> = MovieRepository.banners
    val categories: LiveData<List<Category>> = MovieRepository.categories
    val error: LiveData<String> = MovieRepository.error
    val ottApps: LiveData<List<OttApp>> = MovieRepository.ottApps
    val tvShows: LiveData<List<TvShow>> = MovieRepository.tvShows
    val releasedNewMovies: LiveData<List<Movie>> = MovieRepository.releasedNewMovies
    val platforms: LiveData<List<OttApp>> = MovieRepository.platforms
    val allMovies: LiveData<List<Movie>> = MovieRepository.allMovies

    /**
     * A function rather than a property, but every call returns the same repository LiveData.
     */
    fun getLiveEvents(): LiveData<List<LiveEvent>> = MovieRepository.liveEvents
}
