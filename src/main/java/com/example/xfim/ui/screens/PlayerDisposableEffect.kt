/*
 * Undoes a player screen's setup when its Compose effect leaves composition. It detaches the
 * lifecycle observer and player listener, saves the current position, restores window, orientation
 * and system-bar settings, then releases both players. The save must come before the releases
 * because it reads position and duration from the live player.
 */
package com.example.xfim.ui.screens

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.cast.CastPlayer
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.example.xfim.data.PlaybackPositionManager
import kotlinx.coroutines.runBlocking

class PlayerDisposableEffect(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val playerListener: Player.Listener,
    private val currentPlayerState: State<Player>,
    private val window: Window,
    private val activity: Activity,
    private val insetsController: WindowInsetsControllerCompat,
    private val castPlayer: CastPlayer?,
    private val exoPlayer: ExoPlayer,
    private val currentPlayerDelegate: MutableState<Player>,
    private val playbackManager: PlaybackPositionManager,
    private val movieId: Int
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        // Removes the listener from whatever player the delegate holds at dispose time.
        currentPlayerDelegate.value.removeListener(playerListener)

        // Persist the playback position synchronously before the players are released
        val player = currentPlayerState.value
        // Blocks the calling thread until saveProgress returns, so the values are stored before
        // release runs.
        runBlocking {
            playbackManager.saveProgress(movieId, player.currentPosition, player.duration)
        }

        // Lets the screen time out again.
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Hands orientation back to the system.
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        insetsController.show(WindowInsetsCompat.Type.systemBars())

        // A null cast player is skipped.
        castPlayer?.release()
        // Released last; neither player may be used afterwards.
        exoPlayer.release()
    }
}
