/*
 * Provides the movie widgets that the screens share. RemoteImage fetches a bitmap on the IO
 * dispatcher each time it enters composition or its URL changes, and shows a sized placeholder
 * until then. MovieCollection chooses list rows or grid cards by the display mode, and fires
 * onEndReached from its last item so callers can page. Both item widgets accept an optional action
 * slot, which MovieCollection binds to each movie in turn.
 */
package com.example.xfim.ui.screens

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.xfim.data.DisplayMode
import com.example.xfim.data.Movie
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.URL

/** An image fetched from its URL; a plain block stands in while it loads or when it fails. */
@Composable
fun RemoteImage(url: String?, modifier: Modifier = Modifier) {
    // Starts as null and restarts the fetch whenever url changes, cancelling the previous one; the
    // result becomes the state's value.
    val image by produceState<ImageBitmap?>(null, url) {
        value = withContext(Dispatchers.IO) {
            // Any failure ends as null, so the placeholder stays. This covers a null or malformed
            // URL, a network error, and bytes that BitmapFactory cannot decode, in which case it
            // returns null.
            runCatching { URL(url).openStream().use { BitmapFactory.decodeStream(it)?.asImageBitmap() } }.getOrNull()
        }
    }
    // Copied to a local val because a delegated property cannot be smart-cast to non-null.
    val loaded = image
    if (loaded != null) {
        Image(bitmap = loaded, contentDescription = null, contentScale = ContentScale.Crop, modifier = modifier)
    } else {
        // The placeholder takes the same modifier, so it holds the image's size and the layout
        // does not jump when the image lands.
        Box(modifier.background(MaterialTheme.colorScheme.surfaceVariant))
    }
}

/** Poster and title of a movie; a finished movie carries a mark. [action] sits under the title. */
@Composable
fun MovieCard(
    movie: Movie,
    finished: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    action: (@Composable () -> Unit)? = null
) {
    // Padding is applied before clickable, so the tap area is the card inside its 4 dp margin.
    Card(modifier = modifier.padding(4.dp).clickable(onClick = onClick)) {
        Box {
            RemoteImage(movie.posterUrl, Modifier.fillMaxWidth().aspectRatio(2f / 3f))
            if (finished) FinishedMark(Modifier.align(Alignment.TopEnd).padding(4.dp))
        }
        Text(movie.title, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(6.dp))
        action?.invoke()
    }
}

@Composable
fun FinishedMark(modifier: Modifier = Modifier) {
    Icon(Icons.Default.CheckCircle, contentDescription = "Vizionat", tint = MaterialTheme.colorScheme.tertiary, modifier = modifier)
}

/** One row of the list mode: small poster, title, year. */
@Composable
fun MovieRow(movie: Movie, finished: Boolean, onClick: () -> Unit, action: (@Composable () -> Unit)? = null) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        RemoteImage(movie.posterUrl, Modifier.width(56.dp).aspectRatio(2f / 3f))
        // Weight 1 lets the text take the free width, which pushes the mark and the action to the
        // end of the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(movie.title, style = MaterialTheme.typography.titleMedium)
            movie.releaseYear?.let { Text(it.toString(), style = MaterialTheme.typography.bodySmall) }
        }
        if (finished) FinishedMark()
        action?.invoke()
    }
}

/**
 * Movies as a list or a grid, by the display-mode setting. [onEndReached] runs when the last item
 * shows, so the caller can load the next page.
 */
@Composable
fun MovieCollection(
    movies: List<Movie>,
    displayMode: DisplayMode,
    finishedMovieIds: Set<String>,
    onMovieClick: (Movie) -> Unit,
    modifier: Modifier = Modifier,
    onEndReached: () -> Unit = {},
    action: (@Composable (Movie) -> Unit)? = null
) {
    // Composed inside every item but acts only at the last index. Because it is keyed on the list
    // size, onEndReached runs once each time the last item enters composition or the size changes.
    val endTrigger: @Composable (Int) -> Unit = { index ->
        if (index == movies.lastIndex) LaunchedEffect(movies.size) { onEndReached() }
    }
    // Any mode other than LIST falls through to the grid.
    if (displayMode == DisplayMode.LIST) {
        LazyColumn(modifier = modifier.fillMaxSize()) {
            items(movies.size, key = { movies[it].id }) { index ->
                val movie = movies[index]
                // The action slot becomes a closure over this movie, or stays null when the caller
                // gave none.
                MovieRow(movie, movie.id.toString() in finishedMovieIds, { onMovieClick(movie) }, action?.let { { it(movie) } })
                endTrigger(index)
            }
        }
    } else {
        LazyVerticalGrid(columns = GridCells.Adaptive(120.dp), modifier = modifier.fillMaxSize()) {
            items(movies.size, key = { movies[it].id }) { index ->
                val movie = movies[index]
                MovieCard(movie, movie.id.toString() in finishedMovieIds, { onMovieClick(movie) }, action = action?.let { { it(movie) } })
                endTrigger(index)
            }
        }
    }
}

@Composable
fun LoadingIndicator(modifier: Modifier = Modifier) {
    Box(modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
}

/** The error message with its retry button. */
@Composable
fun ErrorMessage(message: String, onRetry: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(message, color = MaterialTheme.colorScheme.error)
        Button(onClick = onRetry) { Text("Reîncearcă") }
    }
}
