/*
 * Builds the Explore screen from ExploreViewModel's state flows and the display mode from
 * SettingsViewModel. Chip taps go straight to the view model's selection handlers, which change
 * the list shown below. The list asks for the next page through onEndReached until allMoviesLoaded
 * is set. ChipRow is a generic single-choice row, used here for both genres and years.
 */
package com.example.xfim.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.example.xfim.ui.navigation.Screen

/** Explore: genre and year filters over the paged results, in the movie display mode. */
@Composable
fun ExploreDestination(
    navController: NavController,
    exploreViewModel: ExploreViewModel = viewModel(),
    settingsViewModel: SettingsViewModel = viewModel()
) {
    val movies by exploreViewModel.movies.collectAsState()
    val years by exploreViewModel.years.collectAsState()
    val selectedGenre by exploreViewModel.selectedGenre.collectAsState()
    val selectedYear by exploreViewModel.selectedYear.collectAsState()
    val isLoading by exploreViewModel.isLoading.collectAsState()
    val errorMessage by exploreViewModel.errorMessage.collectAsState()
    val allMoviesLoaded by exploreViewModel.allMoviesLoaded.collectAsState()
    val finishedMovieIds by exploreViewModel.finishedMovieIds.collectAsState()
    val displayMode by settingsViewModel.movieDisplayMode.collectAsState()

    Column(modifier = Modifier.fillMaxSize()) {
        // Putting null first adds an "all" chip at the head of each row; tapping it passes null to
        // the handler, and the label lambda maps null to the all-text.
        ChipRow(listOf(null) + exploreViewModel.genres, selectedGenre, { it ?: "Toate genurile" }, exploreViewModel::onGenreSelected)
        ChipRow(listOf(null) + years, selectedYear, { it?.toString() ?: "Toți anii" }, exploreViewModel::onYearSelected)
        errorMessage?.let { ErrorMessage(it, onRetry = exploreViewModel::retry) }
        if (isLoading) LoadingIndicator()
        // The empty message waits for loading to end and shows only when there is no error, so a
        // pending or failed first page does not read as no results.
        if (!isLoading && errorMessage == null && movies.isEmpty()) {
            Text("Niciun film găsit.", modifier = Modifier.padding(16.dp))
        }
        MovieCollection(
            movies = movies,
            displayMode = displayMode,
            finishedMovieIds = finishedMovieIds,
            onMovieClick = { navController.navigate(Screen.MovieDetail.createRoute(it.id)) },
            onEndReached = { if (!allMoviesLoaded) exploreViewModel.loadNextPage() }
        )
    }
}

/** A row of choices; null stands for "all". */
@Composable
fun <T> ChipRow(options: List<T?>, selected: T?, label: (T?) -> String, onSelect: (T?) -> Unit) {
    LazyRow(modifier = Modifier.padding(horizontal = 8.dp)) {
        // Selection is by equality, so with nothing selected (null) the leading null chip is the
        // highlighted one.
        items(options) { option ->
            FilterChip(
                selected = option == selected,
                onClick = { onSelect(option) },
                label = { Text(label(option)) },
                modifier = Modifier.padding(end = 6.dp)
            )
        }
    }
}
