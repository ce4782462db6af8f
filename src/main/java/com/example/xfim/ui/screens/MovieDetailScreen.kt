/*
 * Shows one movie's page from MovieDetailViewModel's flows. A scrolling column holds loading and
 * error at the top, then the movie's data and actions once it has loaded, then a row of similar
 * movies paged from its last card. The year and genre chips open Explore with that filter. The
 * play button informs the view model before navigating to the player, and the heart toggles the
 * favourite through the view model.
 */
package com.example.xfim.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.example.xfim.ui.navigation.Screen

/** A movie's page: its data, favourite, play, genres and year leading to Explore, similar movies. */
@Composable
fun MovieDetailDestination(navController: NavController, detailViewModel: MovieDetailViewModel = viewModel()) {
    val movie by detailViewModel.movie.collectAsState()
    val similarMovies by detailViewModel.similarMovies.collectAsState()
    val isFavorite by detailViewModel.isFavorite.collectAsState()
    val hasSavedProgress by detailViewModel.hasSavedProgress.collectAsState()
    val errorMessage by detailViewModel.errorMessage.collectAsState()
    val isLoading by detailViewModel.isLoading.collectAsState()
    val allSimilarLoaded by detailViewModel.allSimilarLoaded.collectAsState()
    val finishedMovieIds by detailViewModel.finishedMovieIds.collectAsState()

    // The whole page scrolls vertically, while the nested LazyRows scroll horizontally, so the two
    // do not clash.
    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        if (isLoading) LoadingIndicator()
        // Retry reloads the movie through loadMovie.
        errorMessage?.let { ErrorMessage(it, onRetry = detailViewModel::loadMovie) }
        // Until a movie is present the page stops here, leaving only the spinner or the error
        // above.
        val m = movie ?: return@Column

        // Uses the wide backdrop where there is one and falls back to the poster.
        RemoteImage(m.backdropUrl ?: m.posterUrl, Modifier.fillMaxWidth().aspectRatio(16f / 9f))
        Column(modifier = Modifier.padding(12.dp)) {
            Text(m.title, style = MaterialTheme.typography.headlineSmall)
            Row(verticalAlignment = Alignment.CenterVertically) {
                m.releaseYear?.let { year ->
                    AssistChip(
                        onClick = { navController.navigate(Screen.Explore.createRoute(year = year)) },
                        label = { Text(year.toString()) }
                    )
                }
                // Missing values are dropped before joining: a rating of 7.8 and 120 minutes give
                // "IMDb 7.8 · 120 min", a duration alone gives "120 min", and neither gives an
                // empty text.
                val facts = listOfNotNull(m.imdbRating?.let { "IMDb $it" }, m.durationMinutes?.let { "$it min" })
                Text(facts.joinToString(" · "), modifier = Modifier.padding(start = 8.dp))
            }
            LazyRow {
                items(m.genres.size) { index ->
                    val genre = m.genres[index]
                    AssistChip(
                        onClick = { navController.navigate(Screen.Explore.createRoute(genre = genre)) },
                        label = { Text(genre) },
                        modifier = Modifier.padding(end = 6.dp)
                    )
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // onPlayerStarted runs before navigation, so the view model is informed while this
                // screen is still on top.
                Button(onClick = {
                    detailViewModel.onPlayerStarted()
                    navController.navigate(Screen.Player.createRoute(m.id))
                }) {
                    Icon(Icons.Default.PlayArrow, contentDescription = null)
                    // The label switches to resume when the view model reports saved progress.
                    Text(if (hasSavedProgress) "Reia vizionarea" else "Vizionează")
                }
                IconButton(onClick = detailViewModel::toggleFavorite) {
                    Icon(
                        if (isFavorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                        contentDescription = if (isFavorite) "Elimină din favorite" else "Adaugă la favorite"
                    )
                }
            }
            m.overview?.let { Text(it, modifier = Modifier.padding(vertical = 8.dp)) }
            Text("${m.views} vizualizări", style = MaterialTheme.typography.bodySmall)
        }

        // The section and its title appear only once at least one similar movie has loaded.
        if (similarMovies.isNotEmpty()) {
            Text("Filme similare", style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(12.dp))
            LazyRow {
                items(similarMovies.size, key = { similarMovies[it].id }) { index ->
                    val similar = similarMovies[index]
                    MovieCard(
                        movie = similar,
                        finished = similar.id.toString() in finishedMovieIds,
                        onClick = { navController.navigate(Screen.MovieDetail.createRoute(similar.id)) },
                        modifier = Modifier.width(130.dp)
                    )
                    // While more may exist, the last card asks for the next page once per list
                    // size, just as the home grid does.
                    if (index == similarMovies.lastIndex && !allSimilarLoaded) {
                        LaunchedEffect(similarMovies.size) { detailViewModel.loadNextSimilarPage() }
                    }
                }
            }
        }
    }
}
