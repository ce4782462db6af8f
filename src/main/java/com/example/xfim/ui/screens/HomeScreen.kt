/*
 * Builds Home as a single lazy grid: the featured row and the continue-watching row come first as
 * full-width items, then movie cards. Typing updates a saved query and calls homeViewModel.search.
 * A non-blank query switches the cards to searchResults, hides both rows and changes the paging
 * action. The last card drives paging, and a separate effect scrolls back to the top when header
 * rows appear while the grid is at its top.
 */
package com.example.xfim.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.example.xfim.data.Movie
import com.example.xfim.data.WatchProgress

/**
 * Home: the search field, then featured movies, "continue watching" and the paged movies grid;
 * a non-blank query shows the paged search results instead.
 */
@Composable
fun HomeDestination(navController: NavController, homeViewModel: HomeViewModel = viewModel()) {
    val movies by homeViewModel.movies.collectAsState()
    val searchResults by homeViewModel.searchResults.collectAsState()
    val featuredMovies by homeViewModel.featuredMovies.collectAsState()
    // Kept as a State object rather than delegated, because the same State is handed to
    // ContinueWatchingGridItem and is also read here through value.
    val watchProgressState = homeViewModel.watchProgressList.collectAsState()
    val isLoading by homeViewModel.isLoading.collectAsState()
    val errorMessage by homeViewModel.errorMessage.collectAsState()
    val finishedMovieIds by homeViewModel.finishedMovieIds.collectAsState()
    val allHomeMoviesLoaded by homeViewModel.allHomeMoviesLoaded.collectAsState()
    val allSearchResultsLoaded by homeViewModel.allSearchResultsLoaded.collectAsState()
    var query by rememberSaveable { mutableStateOf("") }

    // Progress changes while the player is open, so it is read again each time Home shows.
    LaunchedEffect(Unit) { homeViewModel.loadWatchProgress() }

    // Keyed on the controller and the view model, so the same item object is kept across
    // recompositions and rebuilt only if either one changes.
    val continueWatching = remember(navController, homeViewModel) {
        ContinueWatchingGridItem(navController, homeViewModel, watchProgressState)
    }
    val searching = query.isNotBlank()
    val items: List<Movie> = if (searching) searchResults else movies
    // Keyed on searching, so the action is rebuilt when the mode flips. A query of only spaces is
    // blank and keeps the home grid and its action.
    val loadNextPage = remember(homeViewModel, searching) {
        if (searching) LoadNextSearchPageAction(homeViewModel) else LoadNextHomePageAction(homeViewModel)
    }
    val allLoaded = if (searching) allSearchResultsLoaded else allHomeMoviesLoaded
    val fullLine: (LazyGridItemSpanScope) -> GridItemSpan = { GridItemSpan(it.maxLineSpan) }
    val gridState = rememberLazyGridState()
    // Counts the non-empty header rows, from 0 to 2, and is 0 while searching because no rows are
    // shown. With featured movies and no progress it is 1.
    val rowsAbove = if (searching) 0 else listOf(featuredMovies, watchProgressState.value).count { it.isNotEmpty() }

    // The grid keeps its first keyed movie in place when a row is put above it; while the grid is
    // at its top, it goes back there, so rows that arrive after the movies show.
    LaunchedEffect(rowsAbove) {
        // Example: the grid shows movie 0 at the top, then the featured row arrives and rowsAbove
        // becomes 1. The grid keeps the movie in view, so the first visible index becomes 1 with
        // offset 0. Since 1 <= 1 holds, the scroll to index 0 brings the row into view. A user
        // scrolled further down fails the test and stays where they are.
        if (gridState.firstVisibleItemIndex <= rowsAbove && gridState.firstVisibleItemScrollOffset == 0) gridState.scrollToItem(0)
    }

    Column(modifier = Modifier.fillMaxSize()) {
        OutlinedTextField(
            value = query,
            onValueChange = {
                query = it
                homeViewModel.search(it)
            },
            label = { Text("Caută filme") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(8.dp)
        )
        errorMessage?.let { ErrorMessage(it, onRetry = homeViewModel::retry) }

        // Columns adapt to the width with a minimum of 120 dp. The header rows and the loading
        // item span the whole line through fullLine.
        LazyVerticalGrid(columns = GridCells.Adaptive(120.dp), modifier = Modifier.fillMaxSize(), state = gridState) {
            if (!searching && featuredMovies.isNotEmpty()) {
                item(span = fullLine) { FeaturedMoviesRow(featuredMovies, navController) }
            }
            if (!searching && watchProgressState.value.isNotEmpty()) {
                item(span = fullLine) { with(continueWatching) { Content() } }
            }
            // The key, span and content type come from helper objects built over the current items
            // list. The key lambda passed in returns the movie id, and every card takes one cell.
            items(
                count = items.size,
                key = ItemKeyLambda({ _, movie -> (movie as Movie).id }, items),
                span = ItemSpanLambda({ _, _, _ -> GridItemSpan(1) }, items),
                contentType = ItemContentTypeLambda(items)
            ) { index ->
                val movie = items[index]
                MovieCard(
                    movie = movie,
                    finished = movie.id.toString() in finishedMovieIds,
                    onClick = OpenGridMovieDetailAction(navController, movie)
                )
                // Only the last card starts the effect, which is keyed on the list size and the
                // mode. With 20 movies, the card at index 19 triggers one load; once the list
                // grows to 40, the new last card at index 39 triggers the next.
                if (index == items.lastIndex && !allLoaded) {
                    LaunchedEffect(items.size, searching) { loadNextPage() }
                }
            }
            if (isLoading) {
                item(span = fullLine) { LoadingIndicator() }
            }
        }
    }
}

@Composable
private fun FeaturedMoviesRow(featuredMovies: List<Movie>, navController: NavController) {
    Column {
        Text("Recomandate", style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(8.dp))
        LazyRow {
            items(featuredMovies, key = { it.id }) { movie ->
                Card(modifier = Modifier.width(260.dp).padding(4.dp).clickable(onClick = OpenFeaturedMovieDetailAction(navController, movie))) {
                    RemoteImage(movie.backdropUrl ?: movie.posterUrl, Modifier.fillMaxWidth().aspectRatio(16f / 9f))
                    Text(movie.title, modifier = Modifier.padding(6.dp))
                }
            }
        }
    }
}

/** "Continue watching": each movie with how far it was watched, a tap to open it and a delete. */
@Composable
fun ContinueWatchingSection(
    watchProgressList: List<Pair<Movie, WatchProgress>>,
    onMovieClick: (Int) -> Unit,
    onDelete: (Int) -> Unit
) {
    Column {
        Text("Continuă vizionarea", style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(8.dp))
        LazyRow {
            // Each entry is destructured into the movie and its progress and keyed by the movie
            // id, so a movie may appear only once, as Compose rejects duplicate keys.
            items(watchProgressList, key = { it.first.id }) { (movie, progress) ->
                Card(modifier = Modifier.width(140.dp).padding(4.dp).clickable { onMovieClick(movie.id) }) {
                    Box {
                        RemoteImage(movie.posterUrl, Modifier.fillMaxWidth().aspectRatio(2f / 3f))
                        IconButton(onClick = { onDelete(movie.id) }) {
                            Icon(Icons.Default.Delete, contentDescription = "Șterge ${movie.title}")
                        }
                    }
                    // The fraction watched: 30 minutes into 120 gives 0.25, and a duration of 0
                    // yields 0 instead of dividing by zero.
                    LinearProgressIndicator(
                        progress = { if (progress.duration > 0) progress.position.toFloat() / progress.duration else 0f },
                        modifier = Modifier.fillMaxWidth().height(4.dp)
                    )
                    Text(movie.title, maxLines = 1, modifier = Modifier.padding(6.dp))
                }
            }
        }
    }
}
