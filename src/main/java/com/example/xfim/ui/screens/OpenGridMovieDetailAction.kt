/*
 * No-argument callback that navigates to the movie-detail route, built from the id of the movie
 * fixed at construction.
 */
package com.example.xfim.ui.screens

import androidx.navigation.NavController

import com.example.xfim.data.Movie
import com.example.xfim.ui.navigation.Screen

class OpenGridMovieDetailAction(private val navController: NavController, private val movie: Movie) : () -> Unit {
    override fun invoke() {
        navController.navigate(Screen.MovieDetail.createRoute(movie.id))
    }
}
