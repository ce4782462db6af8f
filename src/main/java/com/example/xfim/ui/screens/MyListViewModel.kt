/*
 * Keeps a screen's favorite movies and finished-movie IDs in state flows. On creation it starts
 * two collectors in viewModelScope. One follows MyListRepository's favorite IDs and fetches each
 * movie's details from MovieRepository in parallel. The other copies PlaybackPositionManager's
 * finished IDs.
 */
package com.example.xfim.ui.screens

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.xfim.data.Movie
import com.example.xfim.data.MyListRepository
import com.example.xfim.data.PlaybackPositionManager
import com.example.xfim.data.network.MovieRepository
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class MyListViewModel(application: Application) : AndroidViewModel(application) {
    private val myListRepository = MyListRepository(application)
    private val movieRepository = MovieRepository()
    private val playbackPositionManager = PlaybackPositionManager(application)
    
    private val _favoriteMovies = MutableStateFlow<List<Movie>>(emptyList())
    val favoriteMovies: StateFlow<List<Movie>> = _favoriteMovies.asStateFlow()
    
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _finishedMovieIds = MutableStateFlow<Set<String>>(emptySet())
    val finishedMovieIds: StateFlow<Set<String>> = _finishedMovieIds.asStateFlow()

    init {
        observeFavoriteMovies()
        observeFinishedMovies()
    }

    // Observation of favorite movie IDs
    private fun observeFavoriteMovies() {
        viewModelScope.launch {
            // collectLatest cancels the load still running for the previous ID set when a new set
            // arrives, so that older load is no longer awaited.
            myListRepository.favoriteMovieIds.collectLatest { ids ->
                loadFavoriteMovieDetails(ids.toList())
            }
        }
    }
    
    private suspend fun loadFavoriteMovieDetails(movieIds: List<String>) {
        // An empty set clears the list at once, without setting isLoading.
        if (movieIds.isEmpty()) {
            _favoriteMovies.value = emptyList()
            return
        }
        
        _isLoading.value = true
        try {
            // Non-numeric IDs are skipped
            val movies = movieIds.mapNotNull { idString ->
                idString.toIntOrNull()?.let { id ->
                    viewModelScope.async { movieRepository.getMovie(id) }
                }
            }.awaitAll()
            
            // Null results from getMovie are removed. If an exception occurs, the previous list
            // stays as it was.
            _favoriteMovies.value = movies.filterNotNull()
        } catch (e: Exception) {
            Log.e("MyListViewModel", "Error loading favorite details", e)
        } finally {
            // Runs on success and on failure, so the loading flag is always reset.
            _isLoading.value = false
        }
    }

    // Observation of finished movie IDs
    private fun observeFinishedMovies() {
        viewModelScope.launch {
            playbackPositionManager.finishedMovieIds.collect { ids ->
                _finishedMovieIds.value = ids
            }
        }
    }
    
    /**
     * Only writes to the repository and does not change _favoriteMovies directly.
     */
    fun toggleFavorite(movieId: Int) {
        viewModelScope.launch {
            myListRepository.toggleFavorite(movieId)
        }
    }
}
