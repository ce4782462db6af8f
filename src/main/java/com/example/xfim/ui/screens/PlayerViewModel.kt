/*
 * Loads one movie by the saved movieId and exposes it as a read-only flow that is null until
 * loading finishes.
 */
package com.example.xfim.ui.screens

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.example.xfim.data.Movie
import com.example.xfim.data.network.MovieRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class PlayerViewModel(application: Application, savedStateHandle: SavedStateHandle) : AndroidViewModel(application) {

    /**
     * Throws IllegalStateException on construction if movieId is absent from saved state.
     */
    private val movieId: Int = checkNotNull(savedStateHandle["movieId"])
    private val movieRepository = MovieRepository()

    private val _movie = MutableStateFlow<Movie?>(null)
    val movie: StateFlow<Movie?> = _movie.asStateFlow()

    init {
        loadMovie()
    }

    private fun loadMovie() {
        viewModelScope.launch {
            // Launched in viewModelScope, whose coroutines are cancelled when the view model is
            // cleared.
            _movie.value = movieRepository.getMovie(movieId)
        }
    }
}
