/*
 * Moves playback between the local ExoPlayer and the CastPlayer as a Cast session appears or goes
 * away. Each handover carries over the current item, position and play/pause intent, then
 * publishes the active player through the shared MutableState, which callers read.
 */
package com.example.xfim.ui.screens

import androidx.compose.runtime.MutableState
import androidx.media3.cast.CastPlayer
import androidx.media3.cast.SessionAvailabilityListener
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/**
 * Listener for Cast session availability changes.
 */
class CastSessionListener(
    private val exoPlayer: ExoPlayer,
    private val castPlayer: CastPlayer,
    private val currentPlayer: MutableState<Player>
) : SessionAvailabilityListener {

    /**
     * With no current media item, the handover is skipped and currentPlayer stays unchanged.
     */
    override fun onCastSessionAvailable() {
        // Transfer playback from ExoPlayer to CastPlayer
        val mediaItem = exoPlayer.currentMediaItem ?: return
        val position = exoPlayer.currentPosition
        val playWhenReady = exoPlayer.playWhenReady

        exoPlayer.pause()

        castPlayer.setMediaItem(mediaItem, position)
        castPlayer.prepare()
        castPlayer.playWhenReady = playWhenReady

        // Switched only after the cast player is prepared.
        currentPlayer.value = castPlayer
    }

    override fun onCastSessionUnavailable() {
        // Transfer playback from CastPlayer back to ExoPlayer
        val mediaItem = castPlayer.currentMediaItem ?: return
        val position = castPlayer.currentPosition
        val playWhenReady = castPlayer.playWhenReady

        castPlayer.pause()

        exoPlayer.setMediaItem(mediaItem, position)
        exoPlayer.prepare()
        exoPlayer.playWhenReady = playWhenReady

        currentPlayer.value = exoPlayer
    }
}
