/*
 * Holds the state for one movie's detail screen, keyed by the movieId read from the saved state.
 * On creation it launches coroutines in viewModelScope that fetch the movie, observe favorite and
 * finished status, and check saved progress. Each of these writes a private MutableStateFlow that
 * the UI sees as read-only. Once the movie arrives, its first genre seeds a paged list of similar
 * movies, which the UI extends through loadNextSimilarPage until a page comes back empty. Favorite
 * toggling and view counting are fire-and-forget calls to the repositories.
 */
package com.example.xfim.ui.screens

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.example.xfim.data.Movie
import com.example.xfim.data.MyListRepository
import com.example.xfim.data.PlaybackPositionManager
import com.example.xfim.data.network.MovieRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class MovieDetailViewModel(
    application: Application,
    savedStateHandle: SavedStateHandle
) : AndroidViewModel(application) {

    /**
     * checkNotNull throws IllegalStateException when the navigation argument is absent, so the
     * view model cannot be built without a movie id.
     */
    private val movieId: Int = checkNotNull(savedStateHandle.get<Int>("movieId"))
    private val movieRepository = MovieRepository()
    private val myListRepository = MyListRepository(application)
    private val playbackPositionManager = PlaybackPositionManager(application)

    private val _movie = MutableStateFlow<Movie?>(null)
    val movie: StateFlow<Movie?> = _movie.asStateFlow()

    private val _similarMovies = MutableStateFlow<List<Movie>>(emptyList())
    val similarMovies: StateFlow<List<Movie>> = _similarMovies.asStateFlow()

    private val _isFavorite = MutableStateFlow(false)
    val isFavorite: StateFlow<Boolean> = _isFavorite.asStateFlow()

    private val _hasSavedProgress = MutableStateFlow(false)
    val hasSavedProgress: StateFlow<Boolean> = _hasSavedProgress.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _isLoadingSimilar = MutableStateFlow(false)
    val isLoadingSimilar: StateFlow<Boolean> = _isLoadingSimilar.asStateFlow()

    private val _allSimilarLoaded = MutableStateFlow(false)
    val allSimilarLoaded: StateFlow<Boolean> = _allSimilarLoaded.asStateFlow()

    private var similarCurrentPage = 1

    /**
     * Mirrors the position manager's set, which holds String ids even though movieId is an Int.
     */
    private val _finishedMovieIds = MutableStateFlow<Set<String>>(emptySet())
    val finishedMovieIds: StateFlow<Set<String>> = _finishedMovieIds.asStateFlow()

    private fun observeFinishedMovies() {
        viewModelScope.launch {
            // Collects for as long as viewModelScope lives, so every later change to the finished
            // set reaches the UI.
            playbackPositionManager.finishedMovieIds.collect {
                _finishedMovieIds.value = it
            }
        }
    }

    init {
        loadMovie()
        observeFavoriteStatus()
        checkSavedProgress()
        observeFinishedMovies()
    }

    /**
     * Public so the UI can retry; it clears any earlier error and restarts the similar list from
     * page 1.
     */
    fun loadMovie() {
        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null
            try {
                val movieData = movieRepository.getMovie(movieId)
                if (movieData != null) {
                    _movie.value = movieData
                    
                    // Similar movies are searched by the first genre
                    if (movieData.genres.isNotEmpty()) {
                        loadSimilarMovies(movieData.genres[0], reset = true)
                    }
                } else {
                    // Reached when the repository returns null; the same message is shown for a
                    // thrown exception.
                    _errorMessage.value = "Ne pare rău, vom reveni cât mai curând posibil."
                }
            } catch (e: Exception) {
                _errorMessage.value = "Ne pare rău, vom reveni cât mai curând posibil."
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * With reset the list, page counter and end flag start over; without it the next page is
     * appended.
     */
    private fun loadSimilarMovies(genre: String, reset: Boolean) {
        // Skips the call while a load is running, or when paging forward after an empty page has
        // already ended the list.
        if (_isLoadingSimilar.value || (!reset && _allSimilarLoaded.value)) return
        
        viewModelScope.launch {
            _isLoadingSimilar.value = true
            if (reset) {
                similarCurrentPage = 1
                _allSimilarLoaded.value = false
                _similarMovies.value = emptyList()
            }
            try {
                val results = movieRepository.searchMovies(
                    query = null,
                    genre = genre,
                    year = null,
                    page = similarCurrentPage,
                    pageSize = PAGE_SIZE_REQUEST
                )
                
                // The searched genre usually includes the movie itself, so it is dropped from its
                // own recommendations.
                val filteredResults = results.filter { it.id != movieId }
                // PAGE_SIZE_REQUEST is one larger than DISPLAY_LIMIT, so 16 results with the
                // current movie removed still leave 15 to show.
                val finalItems = filteredResults.take(DISPLAY_LIMIT)

                if (finalItems.isNotEmpty()) {
                    _similarMovies.value = _similarMovies.value + finalItems
                    // The page advances only after a non-empty result, so a failed request retries
                    // the same page next time.
                    similarCurrentPage++
                } else {
                    // An empty page marks the end; further paging is ignored until a reset.
                    _allSimilarLoaded.value = true
                }
            } catch (e: Exception) {
                // Errors here are only logged; they neither set errorMessage nor mark the list as
                // finished.
                Log.e("MovieDetailViewModel", "Error loading similar movies", e)
            } finally {
                _isLoadingSimilar.value = false
            }
        }
    }

    fun loadNextSimilarPage() {
        // Does nothing until a movie with at least one genre has loaded.
        val currentGenre = _movie.value?.genres?.firstOrNull() ?: return
        loadSimilarMovies(currentGenre, reset = false)
    }

    private fun observeFavoriteStatus() {
        myListRepository.isFavorite(movieId)
            .onEach { _isFavorite.value = it }
            .launchIn(viewModelScope)
    }

    private fun checkSavedProgress() {
        viewModelScope.launch {
            val pos = playbackPositionManager.getPosition(movieId)
            // Progress counts only past the first 10 seconds
            _hasSavedProgress.value = pos != null && pos > 10000L
        }
    }

    fun toggleFavorite() {
        viewModelScope.launch {
            myListRepository.toggleFavorite(movieId)
        }
    }

    /**
     * Counts a view each time it is called.
     */
    fun onPlayerStarted() {
        viewModelScope.launch {
            movieRepository.incrementView(movieId)
        }
    }

    companion object {
        private const val DISPLAY_LIMIT = 15
        private const val PAGE_SIZE_REQUEST = 16
    }
}
