package com.example.xfim.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.example.xfim.ui.screens.PlayerScreen

/** Content of the navigation destinations that take no controller. */
internal object NavDestinations {

    // Player destination: reads the movie id from the navigation arguments
    internal val playerDestination: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        { backStackEntry ->
            val movieId = backStackEntry.arguments?.getInt("movieId")
            if (movieId != null) {
                // A missing or unreadable movieId argument renders nothing for this destination
                // rather than opening the player without an id.
                PlayerScreen(movieId)
            }
        }
}
