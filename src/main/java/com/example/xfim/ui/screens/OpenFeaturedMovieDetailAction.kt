package com.example.xfim.ui.screens

import androidx.navigation.NavController

import com.example.xfim.data.Movie
import com.example.xfim.ui.navigation.Screen

/**
 * Same navigation as OpenGridMovieDetailAction, from the featured row; the movie is fixed when
 * this is constructed.
 */
class OpenFeaturedMovieDetailAction(private val navController: NavController, private val movie: Movie) : () -> Unit {
    /**
     * The id is fixed at construction, so later changes to the featured row never change the
     * target.
     */
    override fun invoke() {
        navController.navigate(Screen.MovieDetail.createRoute(movie.id))
    }
}
