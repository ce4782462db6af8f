/*
 * Builds GenreMoviesViewModel with the given application and genre name, since the view model
 * needs both as constructor arguments.
 */
package com.example.xfim.ui.screens

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class GenreMoviesViewModelFactory(
    private val application: Application,
    private val genreName: String
) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(GenreMoviesViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return GenreMoviesViewModel(application, genreName) as T
        }
        // Any requested class that GenreMoviesViewModel cannot be assigned to is refused instead
        // of built.
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
