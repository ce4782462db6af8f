/*
 * Turns the stored finished-movie ids into a list of movie details for the history screen.
 * Observation starts at construction, and each id change starts a parallel fetch whose non-null
 * results replace the exposed list while a loading flag is raised.
 */
package com.example.xfim.ui.screens

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.xfim.data.Movie
import com.example.xfim.data.PlaybackPositionManager
import com.example.xfim.data.network.MovieRepository
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class HistoryViewModel(application: Application) : AndroidViewModel(application) {
    private val playbackPositionManager = PlaybackPositionManager(application)
    private val movieRepository = MovieRepository()

    private val _finishedMovies = MutableStateFlow<List<Movie>>(emptyList())
    val finishedMovies: StateFlow<List<Movie>> = _finishedMovies.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    init {
        observeFinishedMovies()
    }

    private fun observeFinishedMovies() {
        // Reload details whenever the set of finished movie ids changes
        viewModelScope.launch {
            // collectLatest cancels a load still running when new ids arrive, so an older id set
            // cannot overwrite a newer one.
            playbackPositionManager.finishedMovieIds.collectLatest { ids ->
                // Convert string IDs to integers, reverse to show newest first
                val movieIds = ids.mapNotNull { it.toIntOrNull() }.reversed()
                loadMovieDetails(movieIds)
            }
        }
    }

    private suspend fun loadMovieDetails(movieIds: List<Int>) {
        // An empty id list clears the list at once, without raising the loading flag.
        if (movieIds.isEmpty()) {
            _finishedMovies.value = emptyList()
            return
        }

        _isLoading.value = true
        try {
            // Fetch in parallel
            val deferreds = movieIds.map { id ->
                viewModelScope.async {
                    movieRepository.getMovie(id)
                }
            }
            val results = deferreds.awaitAll()
            // Null results are left out; on an exception the previous list stays.
            _finishedMovies.value = results.filterNotNull()
        } catch (e: Exception) {
            Log.e("HistoryViewModel", "Error loading history details", e)
        } finally {
            _isLoading.value = false
        }
    }

    fun loadFinishedMovies() {
        viewModelScope.launch {
            // These ids are passed on as returned, without the reversal the observer applies.
            val movieIds = playbackPositionManager.getFinishedMoviesList()
            loadMovieDetails(movieIds)
        }
    }

    fun deleteFromHistory(movieId: Int) {
        viewModelScope.launch {
            // Only the stored position is removed here; the shown list changes only through a
            // later load.
            playbackPositionManager.deletePosition(movieId)
        }
    }
}
