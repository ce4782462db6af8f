/*
 * Suspending pass-through that stores a movie's position and duration through
 * PlaybackPositionManager, with no checks on the values.
 */
package com.example.xfim.ui.screens

import com.example.xfim.data.PlaybackPositionManager

suspend fun saveProgress(
    playbackManager: PlaybackPositionManager,
    movieId: Int,
    currentPosition: Long,
    duration: Long
) {
    playbackManager.saveProgress(movieId, currentPosition, duration)
}
