/*
 * Loads one genre's movies page by page and exposes the list, loading, error, end-of-list and
 * finished-movie state as read-only flows. Creating it starts the first page load and mirrors
 * finished IDs from the playback manager. Each page that returns movies is appended, and retry
 * clears the list and restarts at page 1.
 */
package com.example.xfim.ui.screens

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.xfim.data.Movie
import com.example.xfim.data.PlaybackPositionManager
import com.example.xfim.data.network.MovieRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class GenreMoviesViewModel(
    application: Application,
    private val genreName: String
) : AndroidViewModel(application) {

    private val movieRepository = MovieRepository()
    private val playbackPositionManager = PlaybackPositionManager(application)

    private val _movies = MutableStateFlow<List<Movie>>(emptyList())
    val movies: StateFlow<List<Movie>> = _movies.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    private val _allMoviesLoaded = MutableStateFlow(false)
    val allMoviesLoaded: StateFlow<Boolean> = _allMoviesLoaded.asStateFlow()

    // Set of movie IDs that have been completed
    private val _finishedMovieIds = MutableStateFlow<Set<String>>(emptySet())
    val finishedMovieIds: StateFlow<Set<String>> = _finishedMovieIds.asStateFlow()

    /**
     * Next page to request. It starts at 1, is reset on an initial load and is incremented only
     * after a page returns movies, so a failed request tries the same page again.
     */
    private var currentPage = 1

    init {
        loadMovies(isInitialLoad = true)
        observeFinishedMovies()
    }

    private fun observeFinishedMovies() {
        viewModelScope.launch {
            playbackPositionManager.finishedMovieIds.collect { finishedIds ->
                _finishedMovieIds.value = finishedIds
            }
        }
    }

    private fun loadMovies(isInitialLoad: Boolean) {
        // Skips the call while a load is flagged as running. Paging also stops once an empty page
        // has marked the end, but retry, as an initial load, still goes ahead.
        if (_isLoading.value || (!isInitialLoad && _allMoviesLoaded.value)) {
            return
        }

        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null
            if (isInitialLoad) {
                currentPage = 1
                _movies.value = emptyList()
                _allMoviesLoaded.value = false
            }
            try {
                val newMovies = movieRepository.searchMovies(
                    genre = genreName,
                    page = currentPage,
                    pageSize = PAGE_SIZE
                )
                if (newMovies.isNotEmpty()) {
                    // Appends rather than replaces. For example, after two pages of 15 the list
                    // holds 30 movies and currentPage is 3.
                    _movies.value += newMovies
                    currentPage++
                } else {
                    // An empty page is taken as the end of the results, which makes later
                    // loadNextPage calls return early.
                    _allMoviesLoaded.value = true
                }
            } catch (e: Exception) {
                _errorMessage.value = "Ne pare rău, vom reveni cât mai curând posibil."
            }
            // Cleared after both success and a caught failure, so the next call is not skipped.
            _isLoading.value = false
        }
    }

    fun loadNextPage() {
        loadMovies(isInitialLoad = false)
    }

    fun retry() {
        loadMovies(isInitialLoad = true)
    }

    companion object {
        private const val PAGE_SIZE = 15
    }
}
