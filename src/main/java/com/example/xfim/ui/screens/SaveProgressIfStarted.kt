/*
 * Saves a movie's progress only when the duration is positive and the position exceeds 10000, so
 * 10000 itself is skipped.
 */
package com.example.xfim.ui.screens

import com.example.xfim.data.PlaybackPositionManager

suspend fun saveProgressIfStarted(
    duration: Long,
    currentPosition: Long,
    playbackManager: PlaybackPositionManager,
    movieId: Int
) {
    if (duration > 0 && currentPosition > 10000) {
        playbackManager.saveProgress(movieId, currentPosition, duration)
    }
}
