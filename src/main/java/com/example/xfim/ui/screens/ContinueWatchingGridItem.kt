/*
 * Shows the continue-watching section as one lazy-grid item. It reads the current movie/progress
 * pairs from the held State and builds two callbacks: a click navigates to that movie's detail
 * route, and a delete asks HomeViewModel to remove that movie's progress. It passes these to
 * ContinueWatchingSection and adds a spacer below.
 */
package com.example.xfim.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.example.xfim.data.Movie
import com.example.xfim.data.WatchProgress
import com.example.xfim.ui.navigation.Screen

class ContinueWatchingGridItem(
    private val navController: NavController,
    private val homeViewModel: HomeViewModel,
    private val watchProgressList: State<List<Pair<Movie, WatchProgress>>>
) {

    @Composable
    fun LazyGridItemScope.Content() {
        Column(modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Reading value here subscribes this composable to the State, so a new list triggers
            // recomposition.
            val list = watchProgressList.value
            // Keyed remember keeps the same lambda instance across recompositions until
            // navController or homeViewModel changes.
            val onMovieClick = remember(navController) {
                { movieId: Int -> navController.navigate(Screen.MovieDetail.createRoute(movieId)) }
            }
            val onDelete = remember(homeViewModel) {
                { movieId: Int -> homeViewModel.deleteWatchProgress(movieId) }
            }

            ContinueWatchingSection(
                watchProgressList = list,
                onMovieClick = onMovieClick,
                onDelete = onDelete
            )
            Spacer(modifier = Modifier.height(24.dp))
        }
    }
}
