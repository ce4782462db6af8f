/*
 * Mirrors the player's state into a buffering flag that is true only while the state is
 * STATE_BUFFERING, and false for idle, ready or ended.
 */
package com.example.xfim.ui.screens

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player

/**
 * Listener for player state changes.
 */
class PlaybackStateListener(
    private val isBuffering: MutableState<Boolean>
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        isBuffering.value = playbackState == Player.STATE_BUFFERING
    }
}
