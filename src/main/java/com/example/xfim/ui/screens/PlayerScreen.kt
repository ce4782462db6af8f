/*
 * Plays one movie full screen with Media3, resuming from a stored position and handing playback to
 * a Cast device when a session appears. PlayerScreen waits for the view model's movie, then builds
 * an ExoPlayer and an optional CastPlayer; currentPlayer names the active one, and the save loop,
 * lifecycle observer, gestures and resume prompt act on it. Effects load the media item, save
 * progress every five seconds and on disposal, and keep the window awake and immersive, then clear
 * the flag, show the bars and restore brightness when the screen leaves. Side strips turn vertical
 * drags into window brightness and music-stream volume and double taps into batched 10-second
 * seeks, with BrightnessVolumeIndicator showing the level.
 */
package com.example.xfim.ui.screens

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.media.AudioManager
import android.net.Uri
import android.provider.Settings
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Brightness5
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.cast.CastPlayer
import androidx.media3.cast.SessionAvailabilityListener
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.PlayerView
import com.example.xfim.data.PlaybackPositionManager
import com.google.android.gms.cast.framework.CastContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt

/**
 * Video Player Screen using Media3 ExoPlayer.
 * Includes automatic playback position saving and resuming functionality.
 * Supports Google Cast.
 */
@Composable
fun PlayerScreen(
    movieId: Int,
    playerViewModel: PlayerViewModel = viewModel(),
    settingsViewModel: SettingsViewModel = viewModel()
) {
    // movie stays null until the view model loads it; a new value recomposes the screen and
    // restarts the media-loading effect keyed on it.
    val movie by playerViewModel.movie.collectAsState()
    val context = LocalContext.current
    // The hosting context must be an Activity, or this cast throws; the window is needed for
    // brightness, keep-screen-on and system-bar control.
    val activity = context as Activity
    
    // Collect subtitle settings
    val subsSize by settingsViewModel.subtitleTextSize.collectAsState()
    // These settings are read in the AndroidView update block, so changing any of them restyles
    // captions on the next recomposition.
    val subsOpacity by settingsViewModel.subtitleBackgroundOpacity.collectAsState()
    val subsTextColor by settingsViewModel.subtitleTextColor.collectAsState()
    val subsBgColor by settingsViewModel.subtitleBackgroundColor.collectAsState()
    val subsFontFamily by settingsViewModel.subtitleFontFamily.collectAsState()

    // If movie is not loaded yet, show loading indicator
    if (movie == null) {
        // Black placeholder with a spinner while the movie is null.
        Box(
            modifier = Modifier.fillMaxSize().background(Color.Black),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator()
        }
        // Returning here means none of the players, effects or remembered state below exist until
        // a movie arrives; they are created on the first composition with a non-null movie.
        return
    }

    // Reads, saves and deletes the stored position keyed by movieId; held in remember so one
    // instance serves every effect below.
    val playbackManager = remember { PlaybackPositionManager(context) }
    // Tied to this composition and cancelled when it leaves, which is why the final save on
    // disposal uses its own IO scope instead.
    val scope = rememberCoroutineScope()
    // Used to read the starting music-stream level and to set it during right-side drags.
    val audioManager = remember { context.getSystemService(Context.AUDIO_SERVICE) as AudioManager }

    // While true the prompt covers the video and holds back auto-play: the media effect and the
    // ON_RESUME handler both skip starting playback until a prompt button clears it.
    var showResumeDialog by remember { mutableStateOf(false) }
    // Milliseconds read from storage; set only when the stored value exceeds 10 000.
    var savedPosition by remember { mutableLongStateOf(0L) }
    // Starts true so the spinner shows before the first state change; afterwards the player
    // listener sets it true only in STATE_BUFFERING.
    var isBuffering by remember { mutableStateOf(true) }
    
    // UI States
    var resizeMode by remember { mutableIntStateOf(AspectRatioFrameLayout.RESIZE_MODE_FIT) }
    // Mirrors PlayerView's controller visibility through its listener and gates the resize-mode
    // button.
    var isControllerVisible by remember { mutableStateOf(false) }
    
    // Gestures states
    // A negative window value means no override, so the drag starts from the system brightness.
    var brightness by remember { mutableFloatStateOf((activity.window.attributes.screenBrightness.takeIf { it >= 0f }
        ?: (Settings.System.getInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 128) / 255f)).coerceIn(0f, 1f)) }
    // Fraction 0..1 of the stream maximum; level 6 of 15 gives 0.4. A reported maximum of 0 yields
    // 0 instead of dividing by zero.
    var volume by remember { 
        val current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat()
        val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).toFloat()
        mutableFloatStateOf(if (max > 0) current / max else 0f)
    }
    
    // Indicators state
    var showBrightnessIndicator by remember { mutableStateOf(false) }
    var showVolumeIndicator by remember { mutableStateOf(false) }
    // One hide job per indicator; a new drag on the same side cancels its pending hide.
    var hideBrightnessIndicatorJob by remember { mutableStateOf<Job?>(null) }
    var hideVolumeIndicatorJob by remember { mutableStateOf<Job?>(null) }

    // Double Tap feedback state
    var forwardSeconds by remember { mutableIntStateOf(0) }
    // Pending seek, in seconds, built up by double taps on each side and shown as a label until
    // the batched seek runs.
    var backwardSeconds by remember { mutableIntStateOf(0) }
    // Each new double tap cancels its own side's job and starts a fresh one, so the one-second
    // wait restarts from the last tap.
    var resetForwardJob by remember { mutableStateOf<Job?>(null) }
    var resetBackwardJob by remember { mutableStateOf<Job?>(null) }

    // 1. Initialize ExoPlayer
    val exoPlayer = remember {
        // Asks the track selector to prefer text tracks tagged "ro", the same tag set on the
        // sidecar subtitle below.
        val trackSelector = DefaultTrackSelector(context).apply {
            setParameters(
                buildUponParameters()
                    .setPreferredTextLanguage("ro")
            )
        }
        ExoPlayer.Builder(context)
            .setTrackSelector(trackSelector)
            .build()
    }

    // 2. Initialize Cast Context and CastPlayer
    val castContext = remember {
        // Any failure getting the shared Cast context leaves it null; castPlayer then stays null,
        // the availability effect is skipped and the screen runs on ExoPlayer alone.
        try {
            CastContext.getSharedInstance(context)
        } catch (e: Throwable) {
            null
        }
    }
    // Keyed on castContext, so it is built once when a context exists and is null otherwise.
    val castPlayer = remember(castContext) {
        castContext?.let { CastPlayer(it) }
    }

    // 3. Manage Player State
    var currentPlayer by remember { mutableStateOf<Player>(exoPlayer) }
    // Long-lived callbacks (the save loop, lifecycle observer, disposal) read this so they reach
    // the cast player after a switch rather than the player captured when they started.
    val updatedPlayer by rememberUpdatedState(currentPlayer)

    // Initialize PlayerView
    val playerView = remember {
        // Created once and handed to AndroidView's factory, so one view, controller and subtitle
        // view persist across recompositions.
        PlayerView(context).apply {
            useController = true
            controllerAutoShow = false // We manage it manually
            // The Compose spinner driven by isBuffering replaces PlayerView's own buffering
            // indicator.
            setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER)
        }
    }

    // 4. Load saved position
    LaunchedEffect(Unit) {
        // Runs once on entry. Stored positions of 10 s or less count as no progress, so playback
        // starts from the beginning without a prompt.
        val position = playbackManager.getPosition(movieId)
        if (position != null && position > 10000) {
            savedPosition = position
            showResumeDialog = true
        }
    }

    // 5. Set up Player Save logic
    LaunchedEffect(movieId) {
        // Lives as long as this movieId stays in composition; the 5 s delay bounds how much
        // progress an abrupt stop could lose.
        while (isActive) {
            delay(5000)
            // Read fresh on each pass so a switch to the cast player is followed.
            val p = updatedPlayer
            val currentPos = p.currentPosition
            val duration = p.duration
            // duration is negative while unknown (C.TIME_UNSET), so nothing is saved before the
            // media is prepared, nor during the first 10 s, matching the loading threshold.
            if (duration > 0 && currentPos > 10000) {
                // The save runs in its own coroutine, so the loop goes on to the next delay
                // without waiting for it.
                scope.launch {
                    playbackManager.saveProgress(
                        movieId = movieId,
                        position = currentPos,
                        duration = duration
                    )
                }
            }
        }
    }

    // 6. Set up AVAILABILITY listener for CastPlayer
    if (castPlayer != null) {
        // Registered only when a CastPlayer exists; onDispose unregisters the listener so it no
        // longer writes to this composition's state.
        DisposableEffect(castPlayer, exoPlayer) {
            val listener = object : SessionAvailabilityListener {
                override fun onCastSessionAvailable() {
                    // Position and item are read before pausing so the receiver starts where local
                    // playback was; at 754 000 ms the cast item is set to start at 754 000.
                    val position = exoPlayer.currentPosition
                    val mediaItem = exoPlayer.currentMediaItem
                    exoPlayer.pause()
                    if (mediaItem != null) {
                        castPlayer.setMediaItem(mediaItem, position)
                        castPlayer.prepare()
                        castPlayer.playWhenReady = true
                    }
                    // Switching currentPlayer makes the AndroidView update rebind PlayerView to
                    // the cast player, and updatedPlayer picks it up for saving and lifecycle
                    // handling.
                    currentPlayer = castPlayer
                }

                override fun onCastSessionUnavailable() {
                    val position = castPlayer.currentPosition
                    // The ExoPlayer was only paused, so it still holds its media item; a seek to
                    // the receiver's last position is enough to continue locally.
                    exoPlayer.seekTo(position)
                    exoPlayer.playWhenReady = true
                    currentPlayer = exoPlayer
                }
            }
            castPlayer.setSessionAvailabilityListener(listener)
            onDispose {
                castPlayer.setSessionAvailabilityListener(null)
            }
        }
    }

    // 7. Manage Lifecycle, Listener, Keep screen on, and Immersive System Bars
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner and both players; its disposal releases both players, so they
    // are released when this effect leaves composition.
    DisposableEffect(lifecycleOwner, exoPlayer, castPlayer) {
        val window = activity.window
        val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
        // Window brightness before any drag on this screen, negative when there is no override,
        // captured so onDispose can put it back.
        val windowBrightness = window.attributes.screenBrightness

        val playerListener = object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                isBuffering = playbackState == Player.STATE_BUFFERING
            }
        }
        // Added to whichever player is current when this effect starts, the ExoPlayer on first
        // composition; it drives isBuffering.
        currentPlayer.addListener(playerListener)

        // Pauses the active player when the host goes to the background and restarts it on return,
        // unless the resume prompt is still waiting for a choice.
        val lifecycleObserver = LifecycleEventObserver { _, event ->
            val p = updatedPlayer
            when (event) {
                Lifecycle.Event.ON_PAUSE -> p.pause()
                Lifecycle.Event.ON_RESUME -> {
                    if (!showResumeDialog) {
                        p.play()
                    }
                }
                else -> {}
            }
        }
        lifecycleOwner.lifecycle.addObserver(lifecycleObserver)

        // Keeps the display awake during playback; with transient-by-swipe behaviour a swipe from
        // an edge shows the hidden bars only briefly.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
        windowInsetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

        // Teardown order: observer and listener off, window flag and bars restored, brightness
        // reset, a last save from the position read now, then both players released last.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
            updatedPlayer.removeListener(playerListener)
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            windowInsetsController.show(WindowInsetsCompat.Type.systemBars())
            // Gives back the brightness the window had before any drag here.
            window.attributes = window.attributes.apply { screenBrightness = windowBrightness }

            val lastPlayer = currentPlayer
            val position = lastPlayer.currentPosition
            val duration = lastPlayer.duration
            // Same rules as the periodic loop: known duration and more than 10 s played.
            if (duration > 0 && position > 10000) {
                // A fresh IO scope is used because the composition's scope is being cancelled;
                // position and duration were already read above, before the players are released.
                CoroutineScope(Dispatchers.IO).launch {
                    playbackManager.saveProgress(
                        movieId = movieId,
                        position = position,
                        duration = duration
                    )
                }
            }
            castPlayer?.release()
            exoPlayer.release()
        }
    }

    // 8. Load or update media item
    LaunchedEffect(movie) {
        // Copied to a local so smart casts work on the delegated state; with no video URL nothing
        // is loaded.
        val m = movie
        if (m?.videoUrl == null) return@LaunchedEffect
        try {
            val mediaItemBuilder = MediaItem.Builder().setUri(m.videoUrl)

            // A sidecar WebVTT subtitle is attached when the movie has one and flagged default so
            // it is selected without user action.
            if (m.subsUrl != null) {
                val subtitle = MediaItem.SubtitleConfiguration.Builder(Uri.parse(m.subsUrl))
                    .setMimeType(MimeTypes.TEXT_VTT)
                    .setLanguage("ro")
                    .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                    .build()
                mediaItemBuilder.setSubtitleConfigurations(listOf(subtitle))
            }

            val mediaItem = mediaItemBuilder.build()
            // This effect loads the item on the ExoPlayer only; a cast session receives it only
            // through onCastSessionAvailable.
            exoPlayer.setMediaItem(mediaItem)
            exoPlayer.prepare()
            // With the prompt showing, playback waits for one of its buttons, which set
            // playWhenReady themselves.
            if (!showResumeDialog) {
                currentPlayer.playWhenReady = true
            }
        } catch (e: Exception) {
            // Failures while building or setting the item are only logged; the screen keeps its
            // current state.
            Log.e("PlayerScreen", "Error setting media item", e)
        }
    }

    // UI Hierarchy
    Box(modifier = Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
        // 1. Video Surface
        AndroidView(
            factory = { ctx ->
                playerView.apply {
                    // The factory runs once; player and resize mode set here are afterwards kept
                    // in step by the update block.
                    player = currentPlayer
                    resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                    // Feeds isControllerVisible so the resize button appears and disappears with
                    // the player controls.
                    setControllerVisibilityListener(PlayerView.ControllerVisibilityListener { visibility ->
                        isControllerVisible = (visibility == View.VISIBLE)
                    })
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = { view ->
                if (view.player != currentPlayer) {
                    // Rebinding happens only when the active player changes, such as when a cast
                    // session starts or ends.
                    view.player = currentPlayer
                }
                if (view.resizeMode != resizeMode) {
                    view.resizeMode = resizeMode
                }

                // Update subtitle styling
                val subtitleView = view.subtitleView
                if (subtitleView != null) {
                    // A fixed size in SP taken from settings, instead of a size relative to the
                    // view height.
                    subtitleView.setFixedTextSize(TypedValue.COMPLEX_UNIT_SP, subsSize)
                    
                    // Any unknown family name falls back to the default typeface.
                    val typeface = when(subsFontFamily) {
                        "SansSerif" -> Typeface.SANS_SERIF
                        "Serif" -> Typeface.SERIF
                        "Monospace" -> Typeface.MONOSPACE
                        else -> Typeface.DEFAULT
                    }
                    
                    // The background colour has its alpha replaced by the opacity setting, so 0.5
                    // over opaque black gives half-transparent black; the cue window stays
                    // transparent and EDGE_TYPE_NONE draws no edge, so the white edge colour is
                    // not drawn.
                    subtitleView.setStyle(
                        CaptionStyleCompat(
                            subsTextColor,
                            Color(subsBgColor).copy(alpha = subsOpacity).toArgb(),
                            Color.Transparent.toArgb(),
                            CaptionStyleCompat.EDGE_TYPE_NONE,
                            Color.White.toArgb(),
                            typeface
                        )
                    )
                    
                    // Raise subtitles further when the video is zoomed
                    val padding = if (resizeMode == AspectRatioFrameLayout.RESIZE_MODE_ZOOM) 0.20f else 0.08f
                    // Fraction of the view height kept below the captions: 0.20 lifts them a fifth
                    // of the way up, against 0.08 for FIT and FILL.
                    subtitleView.setBottomPaddingFraction(padding)
                }
            }
        )

        // 2. Overlay for Gestures (Brightness, Volume, Seek)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.6f) // Lasă loc la marginile de sus/jos pentru control sistem
                .align(Alignment.Center)
        ) {
            // Left side (Brightness / Rewind)
            Box(
                modifier = Modifier
                    .weight(0.15f)
                    .fillMaxHeight()
                    .pointerInput(Unit) {
                        // Left strip, 15% of the width and 60% of the height, takes rewind double
                        // taps and brightness drags; the middle 70% strip has no handlers.
                        detectTapGestures(
                            onDoubleTap = {
                                resetBackwardJob?.cancel()
                                backwardSeconds += 10
                                // Accumulated taps are applied as one seek once tapping stops
                                resetBackwardJob = scope.launch {
                                    // The seek uses backwardSeconds when the wait ends: three
                                    // quick double taps make 30, so from 95 s the player goes to
                                    // 65 s, and a result below 0 is clamped to 0.
                                    delay(1000)
                                    val p = currentPlayer
                                    p.seekTo((p.currentPosition - backwardSeconds * 1000L).coerceAtLeast(0L))
                                    backwardSeconds = 0
                                }
                            }
                        )
                    }
                    .pointerInput(Unit) {
                        // Dragging up gives a negative dragAmount and raises brightness; 500 px
                        // spans the whole 0..1 range, so a 50 px upward drag adds 0.1. Only this
                        // window's brightness changes, and onDispose restores the earlier value.
                        detectVerticalDragGestures(
                            onDragStart = { hideBrightnessIndicatorJob?.cancel(); showBrightnessIndicator = true },
                            onDragEnd = {
                                hideBrightnessIndicatorJob = scope.launch {
                                    // The indicator stays 1.5 s after the finger lifts.
                                    delay(1500)
                                    showBrightnessIndicator = false
                                }
                            },
                            onVerticalDrag = { _, dragAmount ->
                                val delta = -dragAmount / 500f
                                brightness = (brightness + delta).coerceIn(0f, 1f)

                                val params = activity.window.attributes
                                params.screenBrightness = brightness
                                activity.window.attributes = params
                            }
                        )
                    },
                contentAlignment = Alignment.Center
            ) {
                // Shows the pending rewind during the one-second wait and disappears once the seek
                // resets the count to 0.
                if (backwardSeconds > 0) {
                    Text(
                        text = "-$backwardSeconds sec",
                        color = Color.White,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            // Center Zone
            Box(
                modifier = Modifier
                    .weight(0.7f)
                    .fillMaxHeight()
            )

            // Right side (Volume / Forward)
            Box(
                modifier = Modifier
                    .weight(0.15f)
                    .fillMaxHeight()
                    .pointerInput(Unit) {
                        // Mirror of the left strip: forward double taps and volume drags.
                        detectTapGestures(
                            onDoubleTap = {
                                resetForwardJob?.cancel()
                                forwardSeconds += 10
                                // Accumulated taps are applied as one seek once tapping stops
                                resetForwardJob = scope.launch {
                                    delay(1000)
                                    val p = currentPlayer
                                    // Two double taps from 60 s target 80 s.
                                    p.seekTo(p.currentPosition + forwardSeconds * 1000L)
                                    forwardSeconds = 0
                                }
                            }
                        )
                    }
                    .pointerInput(Unit) {
                        // Same 500 px scale as brightness, but the fraction is mapped to the
                        // stream's integer levels and written with flags 0, so no system volume UI
                        // appears; with a maximum of 15, a fraction of 0.5 gives 7.5, rounded to
                        // 8. Keeping the fraction separately lets small drags add up between whole
                        // steps.
                        detectVerticalDragGestures(
                            onDragStart = { hideVolumeIndicatorJob?.cancel(); showVolumeIndicator = true },
                            onDragEnd = {
                                hideVolumeIndicatorJob = scope.launch {
                                    delay(1500)
                                    showVolumeIndicator = false
                                }
                            },
                            onVerticalDrag = { _, dragAmount ->
                                val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                                val delta = -dragAmount / 500f
                                volume = (volume + delta).coerceIn(0f, 1f)

                                audioManager.setStreamVolume(
                                    AudioManager.STREAM_MUSIC,
                                    (volume * maxVolume).roundToInt(),
                                    0
                                )
                            }
                        )
                    },
                contentAlignment = Alignment.Center
            ) {
                // Shows the pending forward skip until the seek runs.
                if (forwardSeconds > 0) {
                    Text(
                        text = "+$forwardSeconds sec",
                        color = Color.White,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }

        // 3. Indicators for Brightness and Volume
        BrightnessVolumeIndicator(
            visible = showBrightnessIndicator,
            value = brightness,
            icon = Icons.Default.Brightness5,
            modifier = Modifier.align(Alignment.CenterStart).padding(start = 64.dp)
        )
        // Shows the stored fraction, not a fresh read of the system level.
        BrightnessVolumeIndicator(
            visible = showVolumeIndicator,
            value = volume,
            icon = Icons.Default.VolumeUp,
            modifier = Modifier.align(Alignment.CenterEnd).padding(end = 64.dp)
        )

        // Resize mode toggle, shown together with the player controls
        if (isControllerVisible) {
            // Shown only while the PlayerView controller is visible.
            Box(
                modifier = Modifier.fillMaxSize().padding(12.dp),
                contentAlignment = Alignment.BottomCenter
            ) {
                Button(onClick = {
                    resizeMode = when (resizeMode) {
                        // Each press cycles FIT, ZOOM, FILL and back to FIT; any other mode
                        // returns to FIT. The new resizeMode reaches the view, and the caption
                        // padding, through the AndroidView update block.
                        AspectRatioFrameLayout.RESIZE_MODE_FIT -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                        AspectRatioFrameLayout.RESIZE_MODE_ZOOM -> AspectRatioFrameLayout.RESIZE_MODE_FILL
                        else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
                    }
                }) {
                    Text(
                        when (resizeMode) {
                            AspectRatioFrameLayout.RESIZE_MODE_FIT -> "FIT"
                            AspectRatioFrameLayout.RESIZE_MODE_ZOOM -> "ZOOM"
                            else -> "FILL"
                        }
                    )
                }
            }
        }

        // Driven by the listener added in the lifecycle effect.
        if (isBuffering) {
            CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
        }

        // Resume prompt
        if (showResumeDialog) {
            // Minutes are not wrapped at 60, so 125 000 ms shows 02:05 and 4 000 000 ms shows
            // 66:40.
            val formattedTime = String.format(
                "%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(savedPosition),
                TimeUnit.MILLISECONDS.toSeconds(savedPosition) % 60
            )
            // Dimmed layer drawn last so it sits above the video, gesture strips and resize
            // button.
            Box(
                modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.7f)),
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        text = "Vrei să reiei de unde ai rămas? ($formattedTime)",
                        color = Color.White
                    )
                    Spacer(Modifier.height(16.dp))
                    Row {
                        // Resumes 5 s before the stored point: 125 000 ms restarts at 120 000, and
                        // the result never goes below 0.
                        Button(onClick = {
                            val resumePosition = (savedPosition - 5000).coerceAtLeast(0L)
                            currentPlayer.seekTo(resumePosition)
                            currentPlayer.playWhenReady = true
                            showResumeDialog = false
                        }) {
                            Text("Reia")
                        }
                        Spacer(Modifier.width(16.dp))
                        // Starting over also deletes the stored position, so the next visit shows
                        // no prompt until more than 10 s of new progress has been saved.
                        Button(onClick = {
                            showResumeDialog = false
                            currentPlayer.seekTo(0L)
                            currentPlayer.playWhenReady = true
                            scope.launch {
                                playbackManager.deletePosition(movieId)
                            }
                        }) {
                            Text("De la început")
                        }
                    }
                }
            }
        }
    }
}

/**
 * Fading card with an icon, a percentage and a vertical bar for a level; value must stay within
 * 0..1 because fillMaxHeight rejects fractions outside that range, which both callers ensure with
 * coerceIn.
 */
@Composable
fun BrightnessVolumeIndicator(
    visible: Boolean,
    value: Float,
    icon: ImageVector,
    modifier: Modifier = Modifier
) {
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = fadeIn(),
        exit = fadeOut()
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
            modifier = Modifier
                .background(Color.Black.copy(alpha = 0.5f), RoundedCornerShape(8.dp))
                .padding(8.dp)
        ) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = Color.White
            )
            Spacer(Modifier.height(4.dp))
            // Percent rounded to the nearest whole: 0.374 shows 37%.
            Text(
                text = "${(value * 100).roundToInt()}%",
                color = Color.White,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(4.dp))

            Box(
                modifier = Modifier
                    .width(4.dp)
                    .height(100.dp)
                    .background(Color.Gray.copy(alpha = 0.5f), RoundedCornerShape(2.dp))
            ) {
                // The fill grows from the bottom of the 100 dp track, so 0.37 fills about 37 dp.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .fillMaxHeight(value)
                        .background(Color.White, RoundedCornerShape(2.dp))
                        .align(Alignment.BottomCenter)
                )
            }
        }
    }
}
