/*
 * Shows two lists from two view models: favourites from MyListViewModel and finished movies from
 * HistoryViewModel, switched by a saved tab index. Both lists go through LibraryList, which adds
 * the spinner and the empty text and gives each movie a delete button. That button calls the
 * owning view model. The finished marks in both tabs come from MyListViewModel, and the display
 * mode comes from SettingsViewModel.
 */
package com.example.xfim.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.example.xfim.data.DisplayMode
import com.example.xfim.data.Movie
import com.example.xfim.ui.navigation.Screen

/** My library: the favourites and the history of finished movies, each in its own tab. */
@Composable
fun MyLibraryDestination(
    navController: NavController,
    myListViewModel: MyListViewModel = viewModel(),
    historyViewModel: HistoryViewModel = viewModel(),
    settingsViewModel: SettingsViewModel = viewModel()
) {
    val favoriteMovies by myListViewModel.favoriteMovies.collectAsState()
    val favoritesLoading by myListViewModel.isLoading.collectAsState()
    val finishedMovieIds by myListViewModel.finishedMovieIds.collectAsState()
    val finishedMovies by historyViewModel.finishedMovies.collectAsState()
    val historyLoading by historyViewModel.isLoading.collectAsState()
    val displayMode by settingsViewModel.movieDisplayMode.collectAsState()
    // rememberSaveable keeps the chosen tab through configuration changes; 0 is favourites and 1
    // is history.
    var tab by rememberSaveable { mutableIntStateOf(0) }

    Column(modifier = Modifier.fillMaxSize()) {
        TabRow(selectedTabIndex = tab) {
            Tab(selected = tab == 0, onClick = { tab = 0 }, text = { Text("Favorite") })
            Tab(selected = tab == 1, onClick = { tab = 1 }, text = { Text("Istoric") })
        }
        if (tab == 0) {
            // In the favourites tab, the delete button removes a listed movie by toggling its
            // favourite.
            LibraryList(favoriteMovies, favoritesLoading, "Nu ai filme favorite.", displayMode, finishedMovieIds, navController) { movie ->
                IconButton(onClick = { myListViewModel.toggleFavorite(movie.id) }) {
                    Icon(Icons.Default.Delete, contentDescription = "Elimină ${movie.title} din favorite")
                }
            }
        } else {
            // The history tab deletes through HistoryViewModel instead.
            LibraryList(finishedMovies, historyLoading, "Istoricul este gol.", displayMode, finishedMovieIds, navController) { movie ->
                IconButton(onClick = { historyViewModel.deleteFromHistory(movie.id) }) {
                    Icon(Icons.Default.Delete, contentDescription = "Șterge ${movie.title} din istoric")
                }
            }
        }
    }
}

@Composable
private fun LibraryList(
    movies: List<Movie>,
    isLoading: Boolean,
    emptyText: String,
    displayMode: DisplayMode,
    finishedMovieIds: Set<String>,
    navController: NavController,
    action: @Composable (Movie) -> Unit
) {
    if (isLoading) LoadingIndicator()
    // While loading, an empty list shows only the spinner; the empty text appears once loading
    // ends.
    if (movies.isEmpty() && !isLoading) {
        Text(emptyText, modifier = Modifier.padding(16.dp))
    }
    // No onEndReached is passed, so the default no-op applies and these lists are not paged.
    MovieCollection(
        movies = movies,
        displayMode = displayMode,
        finishedMovieIds = finishedMovieIds,
        onMovieClick = { navController.navigate(Screen.MovieDetail.createRoute(it.id)) },
        action = action
    )
}
