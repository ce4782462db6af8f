/*
 * Applies the backward seconds count after an 800 ms wait, resumes playback and resets the count.
 */
package com.example.xfim.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import kotlinx.coroutines.delay

suspend fun seekBackward(
    currentPlayer: MutableState<Player>,
    backwardSeekSeconds: MutableIntState
) {
    delay(800)
    // For example, 5000 ms minus 10 s clamps to 0, not -5000.
    val newPosition = (currentPlayer.value.currentPosition - (backwardSeekSeconds.intValue * 1000L))
        .coerceAtLeast(0)
    currentPlayer.value.seekTo(newPosition)
    currentPlayer.value.play()
    backwardSeekSeconds.intValue = 0
}
