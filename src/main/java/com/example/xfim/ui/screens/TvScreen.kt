/*
 * Loads the TV channels and plays a chosen one. TvViewModel fetches the channel list when it is
 * created and exposes it with loading and error flows. TvDestination shows that list as rows or a
 * grid and navigates to the player route with the channel id. TvPlayerDestination finds that id in
 * its own loaded list and hands the stream URL to TvPlayer. TvPlayer drives a local ExoPlayer,
 * adds a CastPlayer when a Cast context can be obtained, and points one PlayerView at whichever
 * player currentPlayer holds. Both players live as long as the composable and are released when it
 * leaves.
 */
package com.example.xfim.ui.screens

import android.app.Application
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.cast.CastPlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.navigation.NavController
import com.example.xfim.data.DisplayMode
import com.example.xfim.data.network.ChannelDto
import com.example.xfim.data.network.MovieRepository
import com.example.xfim.ui.navigation.Screen
import com.google.android.gms.cast.framework.CastContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** The TV channels from the server; on the TV player route, also the channel that it plays. */
class TvViewModel(application: Application, savedStateHandle: SavedStateHandle) : AndroidViewModel(application) {
    /**
     * Each view model makes its own repository instance.
     */
    private val movieRepository = MovieRepository()

    /** The TV player route carries the channel id in its movieId argument. */
    val channelId: Int? = savedStateHandle["movieId"]

    private val _channels = MutableStateFlow<List<ChannelDto>>(emptyList())
    val channels = _channels.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading = _isLoading.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage = _errorMessage.asStateFlow()

    /**
     * Loading starts as soon as the view model exists, so neither screen has to trigger the first
     * fetch.
     */
    init {
        loadChannels()
    }

    /**
     * Each call launches its own coroutine, and nothing merges overlapping calls. A retry while a
     * load runs starts a second load.
     */
    fun loadChannels() {
        viewModelScope.launch {
            _isLoading.value = true
            // The old error is cleared first, so a retry hides the message while it runs.
            _errorMessage.value = null
            try {
                // On failure this assignment never happens, so the previously loaded channels stay
                // visible.
                _channels.value = movieRepository.getChannels()
            } catch (e: Exception) {
                _errorMessage.value = "Ne pare rău, vom reveni cât mai curând posibil."
            }
            // This is reached after success and after a caught failure alike, so the indicator
            // always stops.
            _isLoading.value = false
        }
    }
}

/** The TV tab: the channels as a list or a grid, by the TV display mode. */
@Composable
fun TvDestination(
    navController: NavController,
    tvViewModel: TvViewModel = viewModel(),
    settingsViewModel: SettingsViewModel = viewModel()
) {
    val channels by tvViewModel.channels.collectAsState()
    val isLoading by tvViewModel.isLoading.collectAsState()
    val errorMessage by tvViewModel.errorMessage.collectAsState()
    val displayMode by settingsViewModel.tvDisplayMode.collectAsState()
    // The route is built from channel.id, which the player screen's view model reads back as
    // channelId.
    val open = { channel: ChannelDto -> navController.navigate(Screen.TvPlayer.createRoute(channel.id)) }

    Column(modifier = Modifier.fillMaxSize()) {
        // The indicator, the error and the list are not exclusive. During a retry the old channels
        // stay below the message.
        if (isLoading) LoadingIndicator()
        errorMessage?.let { ErrorMessage(it, onRetry = tvViewModel::loadChannels) }
        // Any mode other than LIST falls to the grid branch.
        if (displayMode == DisplayMode.LIST) {
            LazyColumn {
                // Items are keyed by channel id, so ids must be unique: lazy lists reject
                // duplicate keys.
                items(channels, key = { it.id }) { channel ->
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable { open(channel) }.padding(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        RemoteImage(channel.logoUrl, Modifier.width(64.dp).aspectRatio(16f / 9f))
                        Text(channel.name, modifier = Modifier.padding(start = 12.dp))
                    }
                }
            }
        } else {
            // The grid fits as many columns of at least 140 dp as the width allows. For example,
            // 360 dp gives two columns of 180 dp each.
            LazyVerticalGrid(columns = GridCells.Adaptive(140.dp)) {
                items(channels, key = { it.id }) { channel ->
                    Card(modifier = Modifier.padding(4.dp).clickable { open(channel) }) {
                        RemoteImage(channel.logoUrl, Modifier.fillMaxWidth().aspectRatio(16f / 9f))
                        Text(channel.name, modifier = Modifier.padding(6.dp))
                    }
                }
            }
        }
    }
}

/**
 * Plays the channel of the route (its movieId argument) with ExoPlayer; when a Cast session
 * starts, playback moves to the Cast device. Live channels keep no position.
 */
@Composable
fun TvPlayerDestination(navController: NavController, tvViewModel: TvViewModel = viewModel()) {
    // The channel is looked up in the full list this view model loaded, matched by the route's id.
    val channels by tvViewModel.channels.collectAsState()
    val errorMessage by tvViewModel.errorMessage.collectAsState()
    val channel = channels.firstOrNull { it.id == tvViewModel.channelId }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
        val error = errorMessage
        // A found channel wins over an error. With no channel and no error yet, the spinner shows.
        when {
            channel != null -> TvPlayer(channel.streamUrl)
            error != null -> ErrorMessage(error, onRetry = tvViewModel::loadChannels)
            else -> CircularProgressIndicator()
        }
    }
}

@Composable
private fun TvPlayer(streamUrl: String) {
    val context = LocalContext.current
    // The player is remembered, so recompositions reuse it; it is released only in the effect's
    // onDispose.
    val exoPlayer = remember { ExoPlayer.Builder(context).build() }
    // The CastPlayer is built once, and stays null whenever Cast is unavailable.
    val castPlayer = remember {
        // Without a Cast device or its services, CastContext fails and playback stays local.
        try {
            CastPlayer(CastContext.getSharedInstance(context))
        } catch (e: Throwable) {
            null
        }
    }
    // Starts on the local player. CastSessionListener is given this holder, and AndroidView's
    // update reads it, so a change repoints the view.
    val currentPlayer = remember { mutableStateOf<Player>(exoPlayer) }
    // Starts true, so the spinner shows from the first frame until PlaybackStateListener changes
    // it.
    val isBuffering = remember { mutableStateOf(true) }

    // Loads the stream and starts playback. onDispose removes the listener and releases both
    // players when TvPlayer leaves the composition.
    DisposableEffect(exoPlayer, streamUrl) {
        val listener = PlaybackStateListener(isBuffering)
        exoPlayer.addListener(listener)
        exoPlayer.setMediaItem(MediaItem.fromUri(streamUrl))
        exoPlayer.prepare()
        // Playback begins on its own once enough of the stream is buffered.
        exoPlayer.playWhenReady = true
        onDispose {
            exoPlayer.removeListener(listener)
            castPlayer?.release()
            exoPlayer.release()
        }
    }
    // The Cast effect is composed only when a CastPlayer exists. castPlayer is remembered, so this
    // branch does not flip between recompositions.
    if (castPlayer != null) {
        DisposableEffect(castPlayer) {
            // The listener gets both players and the currentPlayer holder.
            castPlayer.setSessionAvailabilityListener(CastSessionListener(exoPlayer, castPlayer, currentPlayer))
            CastPlayerDisposable(castPlayer)
        }
    }

    // factory creates the PlayerView once. update runs again whenever currentPlayer.value changes,
    // because it reads that state.
    AndroidView(
        factory = { PlayerView(it) },
        update = { it.player = currentPlayer.value },
        modifier = Modifier.fillMaxSize()
    )
    // Drawn after the view inside the caller's centred Box, so the spinner sits over the middle of
    // the video.
    if (isBuffering.value) CircularProgressIndicator()
}
