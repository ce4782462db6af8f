/*
 * Deletes a movie's stored playback position through PlaybackPositionManager.
 */
package com.example.xfim.ui.screens

import com.example.xfim.data.PlaybackPositionManager

suspend fun deletePlaybackPosition(playbackManager: PlaybackPositionManager, movieId: Int) {
    playbackManager.deletePosition(movieId)
}
